package br.blog.lminformatica.btccontrol

import android.content.Context
import java.io.File
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

/**
 * Verificação offline das Chaves de Ativação.
 *
 * Modelo:
 *   - DEMO: sem chave salva.
 *   - LICENÇA COMPLETA: chave válida + dados do comprador **batendo** com os
 *     informados na compra (nome + e-mail + telefone).
 *   - HOLDER: chave válida, mas sem dados ou com dados que não conferem.
 *
 * Formato LB1-: "LB1-" + Base32(BLOB + ASSINATURA(64)). BLOB =
 *   ver(1) ?(1) data_u16(2) dados_hash(10) tamanho(1) cliente[tamanho] id(4) ...
 */
class License(private val ctx: Context) {

    /**
     * Only "licensed" sets ok; holder keys carry customer data but are not full licenses.
     */
    data class Info(
        val state: String,      // demo | holder | licensed | invalid
        val message: String,
        val customer: String = "",
        val issued: Long = 0,
        val id: String = ""
    ) { val ok get() = state == "licensed" }

    private fun file(): File = File(ctx.filesDir, "licenca.bin")

    // Normaliza texto como fold-text do gerador: remover acentos, minúsculas, só letras/dígitos
    private fun fold(s: String): String {
        // NFD splits "é" into "e" plus a combining mark, which the filter drops: "José Silva"
        // becomes "josesilva".
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
        return n.filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() && it.isLetterOrDigit() }.lowercase()
    }

    // Normaliza telefone como digits do gerador (dígitos; tira ddi 55 de contagens de 12+)
    private fun digits(s: String): String {
        var t = s.filter { it.isDigit() }
        // "+55 (11) 98765-4321" gives 13 digits, cut to "11987654321"; 11 or fewer digits stay
        // unchanged.
        if (t.length > 11 && t.startsWith("55")) t = t.substring(2)
        return t
    }

    /** 10 bytes que o gerador coloca no BLOB (hash de nome|email|telefone). */
    fun hash10(name: String, email: String, phone: String): ByteArray {
        // This must match the generator byte for byte; any change to folding or separators turns
        // every key into a holder.
        val conc = "LMH3|" + fold(name) + "|||" + email.trim().lowercase() + "|" + digits(phone)
        return Hash.sha256(conc.toByteArray(Charsets.UTF_8)).copyOf(10)
    }

    // Base32 com alfabeto próprio, sem padding
    private val alpha = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // sem 0/1/I/O
    private fun b32(s: String): ByteArray? {
        var bits = 0; var value = 0
        val out = mutableListOf<Byte>()
        for (ch in s) {
            val v = alpha.indexOf(ch.uppercaseChar()); if (v < 0) return null
            value = (value shl 5) or v; bits += 5
            // A byte is emitted once 8 bits accumulate; fewer than 8 leftover bits are dropped,
            // e.g. 8 chars = 40 bits = 5 bytes.
            if (bits >= 8) { bits -= 8; out.add(((value shr bits) and 0xFF).toByte()); value = value and ((1 shl bits) - 1) }
        }
        return out.toByteArray()
    }

    /** Normaliza a chave do usuário: maiúsculas, separadores viram nada. */
    fun norm(key: String): String = key.filter { it.isLetterOrDigit() }.uppercase()

    /**
     * Verifica a assinatura e o formato da chave e, se hash for dado, confere
     * com o hash dos dados do comprador embutido. hash null ou divergente →
     * estado "holder".
     */
    fun verify(key: String, hash: ByteArray?): Info {
        // Dashes and spaces are stripped, so "lb1-abcd" equals "LB1ABCD" and substring(3) skips
        // "LB1".
        val k = norm(key)
        if (!k.startsWith("LB1")) return Info("invalid",
            if (k.startsWith("LM1")) "Esta é uma chave do Removedor Autodesk, não do BTC Control."
            else "Formato de chave desconhecido. A chave do BTC Control começa com LB1-.")
        val dataStr = k.substring(3)
        val bin = b32(dataStr)
        // 83 bytes is the 64-byte signature plus a minimal 19-byte blob; Base32 drops leftover
        // bits, so truncated keys fail here.
        if (bin == null || bin.size < 81 + 2) return Info("invalid", "Chave incompleta ou com caracteres inválidos. Copie a chave inteira.")

        val sigByte = bin.size - 64 // assinatura = últimos 64 bytes
        val blob = bin.copyOfRange(0, sigByte)
        val sig = bin.copyOfRange(sigByte, bin.size)

        // assinatura sobre "LMBTC27" || blob
        val msg = "LMBTC27".toByteArray(Charsets.UTF_8)
        // The signature is checked before any blob byte is read, so parsing only touches signed
        // data; the prefix must match the signer's.
        if (!Sig.verify(msg + blob, sig)) return Info("invalid", "Chave inválida ou adulterada.")

        if (blob[0] != 3.toByte()) return Info("invalid", "Versão de licença não suportada.")
        if (blob.size < 19) return Info("invalid", "Licença corrompida.")
        // Little-endian day count: bytes 0x01 0x00 give 1 day, so issued = 1577836800 + 86400 =
        // 1577923200.
        val dataU = (blob[2].toInt() and 0xFF) or ((blob[3].toInt() and 0xFF) shl 8)
        val issued = 1577836800L + dataU * 86400L // 2020-01-01 + dias
        val nlen = blob[14].toInt() and 0xFF
        if (blob.size < 15 + nlen) return Info("invalid", "Licença corrompida.")
        val customer = String(blob, 15, nlen, Charsets.UTF_8)
        // The 4-byte id is optional; when present it reads like "0A-1B-2C-3D".
        val id = if (blob.size >= 15 + nlen + 4)
            blob.copyOfRange(15 + nlen, 15 + nlen + 4).joinToString("-") { "%02X".format(it) } else ""

        val embHash = blob.copyOfRange(4, 14)
        // Sem dados ou dados divergentes = holder; bate = licença completa.
        if (hash == null) return Info("holder", "Informe o nome, o e-mail e o telefone usados na compra.", customer, issued, id)
        if (!hash.contentEquals(embHash)) return Info("holder",
            "Os dados não conferem com esta licença. Digite nome, e-mail e telefone exatamente como na compra (ou use \"Colar dados de ativação\").",
            customer, issued, id)
        return Info("licensed", "Licença válida.", customer, issued, id)
    }

    /** Bytes em hex minúsculo. */
    private fun hex(b: ByteArray): String = Hash.hex(b)
    private fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Ativa: exige licença completa válida (assinatura + hash batendo).
     * Salva a chave e o hash dos dados via Vault — não os dados em si.
     */
    fun activate(key: String, name: String, email: String, phone: String): Info {
        val h = hash10(name, email, phone)
        val info = verify(key, h)
        if (!info.ok) return info
        // Written only for a licensed result; status() re-verifies with this saved hash on every
        // call.
        val out = (norm(key) + "\n" + hex(h)).toByteArray(Charsets.UTF_8)
        Vault.write(file(), out)
        return info
    }

    /** Chave e hash salvos em licenca.bin (lidos via Vault), ou null;
     *  qualquer falha na leitura → null. */
    fun stored(): Pair<String, ByteArray>? {
        return try {
            val data = Vault.read(file()) ?: return null
            val lines = String(data, Charsets.UTF_8).split("\n")
            // 20 hex characters is the 10-byte hash10; anything else counts as no license.
            if (lines.size >= 2 && lines[1].length == 20) Pair(lines[0].trim(), unhex(lines[1].trim())) else null
        } catch (e: Exception) { null }
    }

    fun status(): Info =
        stored()?.let { verify(it.first, it.second) } ?: Info("demo", "Modo demonstração")

    fun remove() {
        try {
            val f = file()
            f.delete()
            File("${f.path}.bak").delete()
        } catch (e: Exception) { /* best-effort */ }
    }

    /** hash10 salvo, em hex, se a licença salva for válida; senão "". */
    fun ownerId(): String {
        val s = stored() ?: return ""
        if (!verify(s.first, s.second).ok) return ""
        return hex(s.second)
    }

    /** Bytes crus da licença, como lidos do Vault. */
    fun raw(): ByteArray? = try { Vault.read(file()) } catch (e: Exception) { null }

    /** Grava de volta bytes crus da licença. null = remove. */
    fun restoreRaw(b: ByteArray?) {
        try { if (b == null) remove() else Vault.write(file(), b) } catch (e: Exception) { }
    }

    fun masked(): String {
        val s = stored() ?: return ""
        val k = s.first
        if (k.length < 16 || !k.startsWith("LB1")) return ""
        // Shows characters 3 to 7 and the last five; the 16-character minimum keeps both parts
        // apart.
        return "LB1-" + k.substring(3, 8) + "-••••••••-" + k.substring(k.length - 5)
    }

    /** Prova de posse da licença SEM a chave: SHA-256(chave) em hex. */
    fun proof(): String {
        val s = stored() ?: return ""
        if (!s.first.startsWith("LB1")) return ""
        // Hashes the normalized key as stored, without dashes.
        return Hash.hex(Hash.sha256(s.first.toByteArray(Charsets.US_ASCII)))
    }

    fun json(i: Info) = org.json.JSONObject()
        .put("state", i.state).put("full", i.ok).put("message", i.message)
        .put("customer", i.customer).put("issued", i.issued).put("id", i.id)
        .put("masked", if (i.ok) masked() else "").put("ok", i.ok)
}
