/*
 * Keeps the app password as a PBKDF2-HMAC-SHA256 hash with a random 16-byte salt, stored as JSON
 * in senha.bin through Vault, and checks guesses against it. set writes a new salt and hash and
 * resets the failure count, and verify hashes each guess with the stored salt. Failed guesses are
 * counted in memory, and every fifth one blocks verify for 30 seconds.
 */
package br.blog.lminformatica.btccontrol

import android.util.Base64

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONObject

/** Senha do app.
 *  Guarda apenas HASH PBKDF2 + salt; limita tentativas em memória. */
class Pw(private val dir: File) {
    private val f get() = File(dir, "senha.bin")

    private fun derive(pw: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pw.toCharArray(), salt, 150_000, 256)).encoded

    private fun load(): JSONObject? = try {
        val b = Vault.read(f)
        if (b == null) null else JSONObject(String(b, Charsets.UTF_8))
    } catch (e: Exception) { null }

    /**
     * True only when a record loads and its hash field is non-empty.
     */
    fun has(): Boolean { val j = load(); return j?.optString("hash","")?.isNotEmpty() == true }

    fun set(pw: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        Vault.write(f, JSONObject()
            .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .put("hash", Base64.encodeToString(derive(pw, salt), Base64.NO_WRAP))
            .toString().toByteArray(Charsets.UTF_8))
        fails = 0
    }

    fun clear() { try { f.delete(); File(f.path + ".bak").delete() } catch (e: Exception) {} }

    /**
     * Counters live only in this instance, so a new Pw starts unblocked.
     */
    private var fails = 0
    private var blockedUntil = 0L

    /** ok=true = senha correta. wait>0 informa segundos de bloqueio. */
    fun verify(pw: String): JSONObject {
        val now = System.currentTimeMillis()
        // Seconds round up: 12,500 ms left gives 12 + 1 = 13.
        if (now < blockedUntil) return JSONObject().put("ok", false).put("wait", ((blockedUntil - now)/1000).toInt() + 1)
        val j = load() ?: return JSONObject().put("ok", true) // sem senha definida
        val salt = Base64.decode(j.getString("salt"), Base64.NO_WRAP)
        val digest = derive(pw, salt)
        val expected = Base64.decode(j.getString("hash"), Base64.NO_WRAP)
        val ok = MessageDigest.isEqual(digest, expected)
        if (ok) { fails = 0; return JSONObject().put("ok", true) }
        // The fifth failure resets the count and starts the block, so that reply reports wait 30,
        // while failures one to four report 0.
        fails++; if (fails >= 5) { fails = 0; blockedUntil = now + 30_000 }
        return JSONObject().put("ok", false).put("wait", if (blockedUntil > now) 30 else 0)
    }
}
