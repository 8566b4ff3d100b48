/*
 * HTTPS-only helpers that send a GET or a form POST and return the status code and body text in a
 * JSONObject, plus parsers for line-based key=value text. Both requests choose the body the same
 * way: the input stream for 2xx, otherwise the error stream. That body is read through
 * readLimited. The shared mutable version field feeds both User-Agent headers, so set it before
 * making requests.
 */
package br.blog.lminformatica.btccontrol

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Net {

    const val SITE_HOST = "servidor.example"
    const val UA_BASE = "Mozilla/5.0 (Linux; Android) BTCControlAndroid/"

    var version: String = "1.0.0"

    private fun checkHttps(u: URL) {
        require(u.protocol == "https") { "Somente HTTPS é permitido." }
    }

    /** GET auto-contido (status + corpo). */
    fun get(url: String, timeoutMs: Int, accept: String = "application/json"): JSONObject {
        val u = URL(url); checkHttps(u)
        val c = (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            setRequestProperty("User-Agent", UA_BASE + version)
            setRequestProperty("Accept", accept)
            instanceFollowRedirects = true
        }
        // Reading responseCode sends the request; connection or timeout failures throw to the
        // caller.
        val code = c.responseCode
        val body = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.use { readLimited(it) } ?: ""
        return JSONObject().put("status", code).put("body", body)
    }

    /** POST x-www-form-urlencoded para host permitido. */
    fun post(url: String, form: Map<String, String>, timeoutMs: Int = 10000): JSONObject {
        val u = URL(url); checkHttps(u)
        // The host must match exactly, so subdomains of SITE_HOST are rejected.
        require(u.host == SITE_HOST) { "Destino não permitido." }
        val data = form.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
        val c = (u.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            setRequestProperty("User-Agent", "BTCControlAndroid/$version")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The fixed length must equal the bytes written below, and it is set before the output
            // stream opens.
            setFixedLengthStreamingMode(data.size)
        }
        c.outputStream.use { it.write(data) }
        val code = c.responseCode
        val body = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.use { readLimited(it) } ?: ""
        return JSONObject().put("status", code).put("body", body)
    }

    private fun readLimited(s: InputStream): String {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = s.read(chunk); if (n < 0) break
            total += n
            // The check runs before writing, so exactly 8,388,608 bytes pass, but one more byte
            // throws IllegalArgumentException.
            require(total <= 8 * 1024 * 1024) { "Resposta grande demais." }
            out.write(chunk, 0, n)
        }
        return out.toString("UTF-8")
    }

    /** kv=v por linha, com limites. */
    fun parseKv(txt: String): Pair<Map<String, String>, List<String>> {
        val map = HashMap<String, String>()
        val news = ArrayList<String>()
        for (raw in txt.replace("\r", "").split("\n")) {
            // Skips lines with no '=' and lines starting with '='.
            val i = raw.indexOf('='); if (i <= 0) continue
            val k = raw.substring(0, i).trim().lowercase()
            val v = raw.substring(i + 1).trim()
            // Keys are lowercased. Non-empty "nov" values are kept in order, at most 12, each cut
            // to 200 characters; for other keys a later duplicate overwrites an earlier one.
            if (k == "nov") {
                if (news.size < 12 && v.isNotEmpty()) news.add(if (v.length > 200) v.substring(0, 200) else v)
            } else map[k] = v
        }
        return map to news
    }

    /** "HIST=X.Y.Z|TEXTO" por linha → linhas "X.Y.Z|TEXTO" (máx 12 por chave, até 12 chaves). */
    fun parseHist(txt: String): List<String> {
        val out = ArrayList<String>()
        val perVersion = LinkedHashMap<String, Int>()
        val versionRe = Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
        for (raw in txt.replace("\r", "").split("\n")) {
            val i = raw.indexOf('=')
            if (i <= 0 || raw.substring(0, i).trim().lowercase() != "hist") continue
            val v = raw.substring(i + 1).trim()
            val sep = v.indexOf('|')
            // Rejects values with no '|' or with '|' first, meaning an empty version.
            if (sep <= 0) continue
            val version = v.substring(0, sep).trim()
            if (!versionRe.matches(version)) continue
            val n = perVersion[version] ?: 0
            // With 12 distinct versions already seen, a 13th new version is skipped, but known
            // versions still accept lines until each has 12.
            if (n >= 12 || (n == 0 && perVersion.size >= 12)) continue
            perVersion[version] = n + 1
            var label = v.substring(sep + 1).trim()
            if (label.length > 200) label = label.substring(0, 200)
            out.add("$version|$label")
        }
        return out
    }
}
