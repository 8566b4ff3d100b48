// Stand-in for the app's server, https://servidor.example/api/... (which can't be had here): a small
// HTTPS server on 127.0.0.1:443 doing the real work of the support, update and file endpoints, and a
// plain stand-in for the AI service. The certificate for servidor.example is made by keytool at start.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Routes each request in handle by method and path, and turns an exception into a 500 reply. A
 * report with at least one non-blank field besides prova is saved as relato.json under a new
 * protocol number. That number comes from a counter seeded with the start time's seconds modulo
 * one million, times 100. The protocols map keeps these numbers only in memory, so attach finds a
 * folder only for reports made since this server started. Attachments are base64-decoded and saved
 * under a sanitized name. The version reply adds the URL, SHA-256 and size of the APK whose name
 * sorts first to versao.txt, and other GETs return files from data.
 */
class StubServer(private val data: File, private val store: File) {
    private val protocols = ConcurrentHashMap<String, File>()
    private val next = AtomicLong(System.currentTimeMillis() / 1000 % 1_000_000 * 100)

    companion object {
        const val KEYSTORE = "target/stub-tls.p12"
        const val PASSWORD = "stubtls"

        /** Starts the server once; does nothing when port 443 is already served (another start of it). */
        @JvmStatic
        fun start(data: File, store: File) {
            val ks = File(KEYSTORE)
            if (!ks.exists()) {
                ks.parentFile.mkdirs()
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "servidor", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=servidor.example",
                    "-ext", "SAN=dns:servidor.example", "-storetype", "PKCS12", "-keystore", ks.path,
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start()
                check(p.waitFor() == 0) { "keytool failed" }
            }
            val server = try { HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0) }
                catch (e: BindException) { return }
            val tlsKeys = KeyStore.getInstance("PKCS12").apply { FileInputStream(ks).use { load(it, PASSWORD.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(tlsKeys, PASSWORD.toCharArray())
            val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            server.httpsConfigurator = HttpsConfigurator(ssl)
            val app = StubServer(data, store.apply { mkdirs() })
            server.createContext("/") { ex -> try { app.handle(ex) } finally { ex.close() } }
            server.start()
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            when {
                ex.requestMethod == "POST" && path == "/api/suporte_relatar.php" -> report(ex, form(ex))
                ex.requestMethod == "POST" && path == "/api/suporte_anexo.php" -> attach(ex, form(ex))
                ex.requestMethod == "POST" && path == "/api/btc_ia.php" -> ai(ex, form(ex))
                ex.requestMethod == "GET" && path == "/api/btc_versao.php" -> version(ex)
                ex.requestMethod == "GET" -> file(ex, path.trimStart('/'))
                else -> send(ex, 405, "text/plain", "método não permitido")
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", "status=erro\nmsg=${e.message}")
        }
    }

    private fun form(ex: HttpExchange): Map<String, String> =
        ex.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains('=') }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) =
        send(ex, code, "$type; charset=utf-8", body.toByteArray(Charsets.UTF_8))

    private fun kv(ex: HttpExchange, vararg lines: Pair<String, String>) =
        send(ex, 200, "text/plain", lines.joinToString("\n") { "${it.first}=${it.second}" })

    private fun report(ex: HttpExchange, f: Map<String, String>) {
        if (f.filterKeys { it != "prova" }.values.all { it.isBlank() })
            return kv(ex, "status" to "erro", "msg" to "O relato está vazio.")
        val protocol = next.incrementAndGet().toString()
        val dir = File(store, "suporte/$protocol").apply { mkdirs() }
        File(dir, "relato.json").writeText(JSONObject(f).toString(2))
        protocols[protocol] = dir
        kv(ex, "status" to "ok", "protocolo" to protocol)
    }

    private fun attach(ex: HttpExchange, f: Map<String, String>) {
        val dir = protocols[f["protocolo"] ?: ""] ?: return kv(ex, "status" to "erro", "msg" to "Protocolo desconhecido.")
        val bytes = try { Base64.getDecoder().decode(f["arquivo"] ?: "") }
            catch (e: IllegalArgumentException) { return kv(ex, "status" to "erro", "msg" to "Arquivo não está em base64.") }
        if (bytes.isEmpty()) return kv(ex, "status" to "erro", "msg" to "Arquivo vazio.")
        val name = (f["nome"] ?: "").replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.').ifEmpty { "anexo" }
        File(dir, name).writeBytes(bytes)
        kv(ex, "status" to "ok")
    }

    private fun ai(ex: HttpExchange, f: Map<String, String>) {
        val p = JSONObject(f["json"] ?: "{}")
        val out = when (val acao = p.optString("acao", "chat")) {
            "status" -> JSONObject().put("ok", true).put("online", true)
            "aquecer" -> JSONObject().put("ok", true).put("aquecido", true)
            "chat" -> JSONObject().put("ok", true).put("resposta", "Você disse: \"${lastMessage(p)}\"")
            else -> JSONObject().put("ok", false).put("error", "ação desconhecida: $acao")
        }
        send(ex, 200, "application/json", out.toString())
    }

    /** The text of the last entry of the payload's message list. */
    private fun lastMessage(p: JSONObject): String =
        p.optJSONArray("mensagens")?.let { it.optJSONObject(it.length() - 1)?.optString("texto") } ?: ""

    /** The update file: versao, nov and hist from versao.txt; url, sha256 and tamanho from the APK. */
    private fun version(ex: HttpExchange) {
        val apk = data.listFiles { x -> x.name.endsWith(".apk") }?.minByOrNull { it.name }
            ?: return send(ex, 404, "text/plain", "nenhum APK")
        val bytes = apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val text = File(data, "versao.txt").readText().trimEnd() +
            "\nurl=https://servidor.example/${apk.name}\nsha256=$sha\ntamanho=${bytes.size}\n"
        send(ex, 200, "text/plain", text)
    }

    private fun file(ex: HttpExchange, name: String) {
        val f = File(data, name)
        if (name.isEmpty() || name.contains("..") || !f.isFile) return send(ex, 404, "text/plain", "não encontrado")
        send(ex, 200, if (name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream", f.readBytes())
    }
}
