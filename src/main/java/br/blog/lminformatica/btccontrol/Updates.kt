package br.blog.lminformatica.btccontrol

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Atualização do próprio app: consulta o arquivo de versão, baixa, confere e instala o APK. */
object Updates {
    private const val VERSION_URL = "https://servidor.example/api/btc_versao.php"

    @Volatile private var cancelled = false

    fun check(current: String, apkPath: String): JSONObject {
        val r = Net.get(VERSION_URL, 15000, "text/plain")
        val status = r.getInt("status")
        if (status !in 200..299) return JSONObject().put("ok", false).put("error", "O servidor respondeu $status.")
        val body = r.getString("body")
        val (kv, news) = Net.parseKv(body)
        val version = kv["versao"] ?: ""
        val sha = kv["sha256"] ?: ""
        val mine = try { Hash.hex(Hash.sha256(File(apkPath).readBytes())) } catch (_: Exception) { "" }
        return JSONObject().put("ok", true).put("current", current).put("version", version)
            .put("url", kv["url"] ?: "").put("sha256", sha).put("size", kv["tamanho"]?.toLongOrNull() ?: 0L)
            .put("news", JSONArray(news)).put("hist", JSONArray(Net.parseHist(body)))
            .put("available", newer(version, current) && !sha.equals(mine, true))
    }

    /** X.Y.Z comparados como números: true quando a é mais nova que b. */
    fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    fun install(act: MainActivity, a: JSONObject, progress: (Long, Long) -> Unit, step: (String) -> Unit): JSONObject {
        cancelled = false
        step("backup")
        val data = File(act.filesDir, "dados.bin")
        if (data.exists()) data.copyTo(File(File(act.filesDir, "pre_update").apply { mkdirs() },
            "dados-${System.currentTimeMillis()}.bin"), true)
        step("download")
        val u = URL(a.getString("url"))
        require(u.protocol == "https") { "Somente HTTPS é permitido." }
        val apk = File(act.cacheDir, "atualizacao.apk")
        val c = u.openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 30000
        c.setRequestProperty("User-Agent", Net.UA_BASE + Net.version)
        if (c.responseCode !in 200..299) throw IllegalStateException("O download falhou (HTTP ${c.responseCode}).")
        val total = c.contentLengthLong
        var done = 0L
        c.inputStream.use { inp -> apk.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                if (cancelled) { out.close(); apk.delete(); return JSONObject().put("ok", false).put("cancel", true) }
                val n = inp.read(buf); if (n < 0) break
                out.write(buf, 0, n); done += n
                progress(done, total)
            }
        } }
        step("verify")
        if (!Hash.hex(Hash.sha256(apk.readBytes())).equals(a.getString("sha256"), true)) {
            apk.delete(); throw IllegalStateException("O arquivo baixado não confere (SHA-256).")
        }
        step("install")
        val pi = act.packageManager.packageInstaller
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(id).use { s ->
            s.openWrite("atualizacao.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            val status = PendingIntent.getActivity(act, id, Intent(act, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            s.commit(status.intentSender)
        }
        return JSONObject().put("ok", true)
    }

    fun cancel() { cancelled = true }
}
