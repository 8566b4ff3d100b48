package br.blog.lminformatica.btccontrol

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature

/**
 * VERIFICAÇÃO da assinatura da licença (ECDSA P-256).
 * Este app SÓ VERIFICA — a chave PRIVADA que ASSINA nunca entra aqui.
 *
 * Formato da chave pública embutida (72 bytes): "ECS1" + 4 bytes + x[32] + y[32].
 * Formato da assinatura: raw r||s de 64 bytes.
 */
object Sig {
    private val pub: PublicKey by lazy {
        val blob = Keys.publicBlob
        require(blob.size == 72 && String(blob,0,4) == "ECS1") { "chave publica embutida invalida" }
        // Bytes 4–7 are skipped. x and y are read as unsigned big-endian values.
        val x = BigInteger(1, blob.copyOfRange(8, 40))
        val y = BigInteger(1, blob.copyOfRange(40, 72))
        val params = AlgorithmParameters.getInstance("EC")
        params.init(java.security.spec.ECGenParameterSpec("secp256r1"))
        KeyFactory.getInstance("EC").generatePublic(
            java.security.spec.ECPublicKeySpec(java.security.spec.ECPoint(x, y),
                params.getParameterSpec(java.security.spec.ECParameterSpec::class.java)))
    }

    // codifica um inteiro positivo r ou s para DER: 02 <len> <conteúdo com padding 0x00 se bit alto>
    private fun derEnc(v: ByteArray): ByteArray {
        var r = v
        var i = 0
        // Drops leading zeros but always keeps at least one byte.
        while (i < r.size - 1 && r[i] == 0.toByte()) i++
        r = r.copyOfRange(i, r.size)
        // A set high bit gets a 0x00 prefix so the DER integer stays positive. For example, 32
        // bytes starting with 0x80 become 33.
        if (r[0].toInt() and 0x80 != 0) r = byteArrayOf(0) + r
        return byteArrayOf(0x02, r.size.toByte()) + r
    }

    private fun der(raw: ByteArray): ByteArray {
        val seq = derEnc(raw.copyOfRange(0, 32)) + derEnc(raw.copyOfRange(32, 64))
        // Each integer is at most 35 bytes and the sequence at most 70, so single-byte lengths
        // suffice.
        return byteArrayOf(0x30, seq.size.toByte()) + seq
    }

    /** data = o blob assinado.
        raw = r||s (64 bytes). */
    fun verify(data: ByteArray, raw: ByteArray): Boolean = try {
        // A signature of the wrong length, or any exception, yields false.
        if (raw.size != 64) false else {
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(pub); s.update(data); s.verify(der(raw))
        }
    } catch (e: Exception) { false }
}
