/*
 * Exposes native features to the WebView's JavaScript. Each call is decoded from JSON, routed by
 * its method name in dispatch, and answered asynchronously through window.__nr using the caller's
 * id. License, Pw, Owner, Vault, Net, Anexos and the activity do the actual work. The calls run
 * concurrently on a small pool, so saves, chat writes and snapshots of the encrypted files are
 * serialized on ioLock. Remote calls attach the license proof as the "prova" field; some of them
 * require it and others only add it when present.
 */
package br.blog.lminformatica.btccontrol

import android.content.Context
import android.content.Intent

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/** Fachada nativa para a interface: recebe as chamadas do JavaScript e
 *  despacha para os módulos nativos. */
class Bridge(private val act: MainActivity) {
    /**
     * Up to four calls run at once, so replies can arrive in a different order from their calls;
     * the JavaScript side matches them by id.
     */
    private val pool = Executors.newFixedThreadPool(4)
    private val lic = License(act)
    private val pw = Pw(act.filesDir)   // código de acesso local (offline)
    /**
     * Built on first use. Kotlin's default lazy is synchronized, so two pool threads touching it
     * first still share one Owner.
     */
    private val owner by lazy { Owner(act, lic) }
    // Preferências simples da interface (prefs.get / prefs.set).
    private val prefs = act.getSharedPreferences("lmbtc", Context.MODE_PRIVATE)
    /**
     * Held by saveVerified, chat.save, chat.clear and snapshot, so a write and its read-back or
     * copy never interleave with another write.
     */
    private val ioLock = Any()

    /**
     * These are getters, so every access builds a fresh File under filesDir.
     */
    private val dataFile get() = File(act.filesDir, "dados.bin")
    private val chatFile get() = File(act.filesDir, "chat.bin")

    /** Entrada JS→nativo: cada chamada roda fora da thread da UI e volta com
     *  a resposta via window.__nr(id, ok, json). */
    @android.webkit.JavascriptInterface
    fun call(id: Int, method: String, argsJson: String) {
        pool.execute {
            try {
                // Blank arguments count as an empty object. Malformed JSON throws here and becomes
                // an ok=false reply.
                val a = JSONObject(argsJson.ifBlank { "{}" })
                val out = dispatch(method, a)
                // Encodes the result as JSON text. A String "abc" becomes "\"abc\"", null becomes
                // null, and JSONObject, JSONArray and Boolean values use toString, so true becomes
                // true.
                reply(id, true, when (out) {
                    null -> "null"
                    is String -> JSONObject.quote(out)
                    else -> out.toString()
                })
            } catch (e: Throwable) {
                // Any Throwable is reported instead of killing the pool thread. When there is no
                // message the class name is sent, for example "IllegalStateException".
                reply(id, false, JSONObject().put("error", e.message ?: e.javaClass.simpleName).toString())
            }
        }
    }

    private fun reply(id: Int, ok: Boolean, json: String) {
        // The JSON is quoted once more, so JavaScript receives it as a string literal. For id 7,
        // {"a":1} becomes window.__nr(7,true,"{\"a\":1}").
        act.js("window.__nr($id,$ok,${JSONObject.quote(json)})")
    }

    /**
     * Returns a String, JSONObject, JSONArray, Boolean or null for call to encode. Unknown names
     * throw, which reaches the interface as an error.
     */
    private fun dispatch(m: String, a: JSONObject): Any? = when (m) {
        // --- licença ---
        "lic.status" -> lic.json(lic.status())
        "lic.activate" -> {
            // dono da licença antes (se houver) — para detectar troca de conta
            val oldProof = lic.raw()
            // The previous proof has to be read before activate, because activation replaces it.
            // It is kept as pendingOldLic for a later owner decision.
            val info = lic.activate(a.getString("key"), a.getString("name"),
                a.getString("email"), a.optString("phone"))
            // This object is mutated below when there is a conflict, so the interface receives
            // ownerConflict in the same reply.
            val out = lic.json(info)
            if (info.ok) {
                // Conta dona = licença ativa. Se for outra pessoa, não sobrepõe:
                // marca a troca como pendente e avisa o conflito.
                val newOwner = lic.ownerId()
                val dataOwner = owner.dataOwner()
                // An empty data owner means no account has claimed the data yet, so the first
                // activated license becomes the owner. IDs are compared ignoring case.
                if (dataOwner.isEmpty()) owner.setOwner(newOwner) // 1ª licença = dona
                else if (!dataOwner.equals(newOwner, true)) {
                    // A different account does not take over the data. The owner stays unchanged,
                    // and the switch is only flagged as pending for owner.switch or owner.cancel.
                    owner.pendingOldLic = oldProof; owner.pendingSet = true
                    out.put("ownerConflict", true)
                }
            }
            out
        }
        "lic.remove" -> { lic.remove(); true }
        // dono local + troca de dados por conta
        "owner.state" -> owner.state()
        "owner.switch" -> owner.switchTo()
        "owner.cancel" -> owner.cancel()
        "pw.verify" -> pw.verify(a.optString("pw"))
        "pw.status" -> JSONObject().put("has", pw.has())
        "pw.set" -> {
            // se já existe, só troca sabendo a atual (ou com force)
            if (pw.has() && !a.optBoolean("force")) {
                // Changing an existing code needs the current one in "old" unless force is true.
                // An absent "old" is verified as an empty string.
                if (!pw.verify(a.optString("old")).optBoolean("ok"))
                    throw IllegalArgumentException("senha atual incorreta")
            }
            // getString throws when "pw" is missing, so no code is set in that case.
            pw.set(a.getString("pw")); true
        }
        "pw.clear" -> {
            // Clearing follows the same rule as pw.set: the current code or force is required.
            if (pw.has() && !a.optBoolean("force")) {
                if (!pw.verify(a.optString("old")).optBoolean("ok"))
                    throw IllegalArgumentException("senha atual incorreta")
            }
            pw.clear(); true
        }
        // código de acesso recuperável pelo canal remoto autenticado pela licença
        "pw.send" -> pwRemote(JSONObject().put("acao", "enviar").put("canal", a.optString("canal", "email")))
        "pw.check" -> pwRemote(JSONObject().put("acao", "verificar").put("codigo", a.optString("codigo")))
        // --- preferências ---
        "prefs.get" -> prefs.getString(a.getString("key"), "") ?: ""
        "prefs.set" -> { prefs.edit().putString(a.getString("key"), a.optString("value")).apply(); true }
        // --- banco local cifrado ---
        "store.load" -> Vault.read(dataFile)?.toString(Charsets.UTF_8) ?: JSONObject.NULL
        "store.save" -> saveVerified(a.getString("data"))
        // cópias locais do banco
        "store.snapshot" -> snapshot(a.optString("tag", "antes-da-restauracao"))
        "store.snapshots" -> snapshots()
        "store.snapshotRead" -> readSnapshot(a.getString("name"))
        // --- histórico do chat ---
        "chat.load" -> Vault.read(chatFile)?.toString(Charsets.UTF_8) ?: JSONObject.NULL
        "chat.save" -> { synchronized(ioLock) {
            val s = a.getString("data")
            // The limit counts UTF-16 characters, not encoded bytes.
            if (s.length > 900_000) throw IllegalArgumentException("historico grande demais")
            Vault.write(chatFile, s.toByteArray(Charsets.UTF_8))
        }; true }
        "chat.clear" -> { synchronized(ioLock) { chatFile.delete(); File(chatFile.path + ".bak").delete() }; true }
        // --- suporte: anexa uma imagem ao protocolo ---
        "support.attach" -> supportAttach(a)
        "ui.pickFile" -> act.pickFile(a.optBoolean("binary", false))
        // --- IA no servidor, via proxy ---
        "ia.ask" -> iaAsk(a)
        // --- OCR nativo: progresso e etapas vão como eventos para a interface ---
        "ocr.read" -> Ocr.read(act,
            { i, n -> act.js("window.__ne('ocr.progress','{\"i\":$i,\"n\":$n}')") },
            { i, n, s -> act.js("window.__ne('ocr.step','{\"i\":$i,\"n\":$n,\"s\":$s}')") })
        // cancela a leitura OCR em andamento
        "ocr.cancel" -> { Ocr.cancelled = true; true }
        "ui.printHtml" -> { act.printHtml(a.getString("html"), a.optString("title", "BTC Control")); true }
        "ui.saveFile" -> act.saveFile(a.getString("name"), a.optString("mime", "text/plain"),
            a.optString("text", ""), a.optString("b64", ""))
        "ui.notify" -> { Watcher.notify(act, a.optString("text")); true }
        "support.send" -> support(a)
        "ui.share" -> { act.shareText(a.getString("text")); true }
        "sec.auth" -> act.authenticate()
        "att.stats" -> Anexos.stats(act)
        // exporta um anexo
        "att.export" -> Anexos.export(act, a.getString("id"))
        "att.raw" -> Anexos.raw(act, a.getString("sha"))
        "ui.copy" -> { act.runOnUiThread {
            (act.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                .setPrimaryClip(android.content.ClipData.newPlainText("BTC Control", a.getString("text")))
        }; true }
        "ui.paste" -> JSONObject().put("text", pasteText())
        "ui.open" -> { val uri = android.net.Uri.parse(a.getString("url"))
            // The scheme comparison is exact, so http, intent or file URIs are rejected before any
            // activity starts.
            if (uri.scheme != "https") throw IllegalArgumentException("somente https")
            // startActivity runs on the UI thread. NEW_TASK is added to the intent's flags.
            act.runOnUiThread { act.startActivity(Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }; true }
        "ui.shot" -> act.screenshot(a.optString("mode", "save"))
        "ui.notifPerm" -> act.notifPerm()
        "ui.setSecure" -> { act.setSecure(a.optBoolean("on", true)); true }
        // barras do sistema acompanham o tema (claro/escuro)
        "ui.systemBars" -> { act.setBars(a.optBoolean("dark", false)); true }
        "sec.bio" -> act.biometric(a.optString("title","Entrar com digital"),
            a.optString("subtitle",""), a.optString("desc","Use sua digital para entrar no BTC Control."),
            a.optString("negative","Entrar com senha"))
        "app.finish" -> { act.runOnUiThread { act.finishAffinity() }; true }
        "http.get" -> Net.get(a.getString("url"), a.optInt("timeout", 12000),
            a.optString("accept", "application/json"))
        "qr.scan" -> act.scanQr()
        "watch.set" -> { Watcher.set(act, a); true }
        "app.info" -> JSONObject().put("versionName", act.versionName)
            .put("versionCode", act.versionCode)
            .put("androidVersion", "${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})")
            .put("device", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
        // --- atualização do próprio app ---
        "upd.check" -> Updates.check(act.versionName, act.packageCodePath)
        "upd.install" -> Updates.install(act, a,
            { d, t -> act.js("window.__ne('upd.progress','{\"d\":$d,\"t\":$t}')") },
            { kind -> act.js("window.__ne('upd.step','\"$kind\"')") })
        "upd.cancel" -> { Updates.cancel(); true }
        "upd.canInstall" -> JSONObject().put("ok", act.packageManager.canRequestPackageInstalls())
        // --- anexos ---
        "att.data" -> Anexos.data(act, a.getString("id"), a.optInt("maxSide", 0))
        "att.add" -> Anexos.add(act, a)
        "att.list" -> Anexos.list(act, a.optString("ownerKind"), a.optString("ownerId"))
        "att.page" -> Anexos.page(act, a.getString("id"), a.optInt("page", 0), a.optInt("side", 1400))
        "att.remove" -> Anexos.remove(act, a.getString("id"))
        "att.put" -> Anexos.put(act, a.getString("sha"), a.getString("b64"))
        "att.merge" -> Anexos.merge(act, JSONArray(a.getString("records")))
        // descarta os anexos preparados (tokens)
        "att.discard" -> Anexos.discard(a.optJSONArray("tokens"))
        // espelho na nuvem — só com licença
        "sync.api" -> syncApi(a)
        // prévia de um anexo preparado
        "att.preview" -> Anexos.previewStaged(a.getString("token"),
            a.optString("which", "orig"), a.optInt("maxSide", 1600))
        "ui.ready" -> { act.onJsReady(); true }
        else -> throw IllegalArgumentException("método desconhecido: $m")
    }

    /** Grava o banco e RELÊ do disco antes de confirmar. */
    private fun saveVerified(data: String): JSONObject {
      // The write and the read-back share one lock hold, so another save cannot replace the file
      // between them and make the comparison meaningless.
      return synchronized(ioLock) {
        val bytes = data.toByteArray(Charsets.UTF_8)
        Vault.write(dataFile, bytes)
        val back = Vault.read(dataFile)
        // A null read means Vault could not return the file, which is treated as a failed save.
        if (back == null) throw IllegalStateException("a conferência falhou: não consegui reler os dados gravados")
        if (!back.contentEquals(bytes)) throw IllegalStateException("a conferência falhou: os dados lidos diferem dos gravados")
        // The size is in UTF-8 bytes: for example, "ção" is 3 characters but 5 bytes.
        JSONObject().put("ok", true).put("bytes", bytes.size)
      }
    }

    // pasta das cópias cifradas do banco
    private fun copiesDir(): File = File(act.filesDir, "copias").apply { mkdirs() }

    /** Guarda uma CÓPIA do banco com obrigação de integridade: cifra, grava e
     *  LÊ DE VOLTA conferindo. Mantém as 8 mais recentes. Se não confirmar, ABORTA. */
    private fun snapshot(tag: String) = synchronized(ioLock) { snapshotLocked(tag) }
    /**
     * The caller must hold ioLock. The current database is encrypted into copias, decrypted back
     * and compared byte for byte. Afterwards the .bin files are sorted by the last 19 characters
     * of their base name (the yyyyMMdd-HHmmss-SSS stamp), so the tag does not affect age, and all
     * but the 8 newest across all tags are deleted. Rotation only happens after a copy has been
     * verified.
     */
    private fun snapshotLocked(tag: String): JSONObject {
        // With no database there is nothing to copy. The result is ok with an empty name and
        // empty=true, and no file is written.
        val cur = Vault.read(dataFile) ?: return JSONObject().put("ok", true).put("name", "").put("empty", true)
        // Keeps only ASCII letters, digits, "_" and "-". For example, "antes da/restauração"
        // becomes "antesdarestaurao".
        val safe = tag.replace(Regex("[^A-Za-z0-9_-]"), "")
        val f = File(copiesDir(),
            safe + "-" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date()) + ".bin")
        f.writeBytes(Vault.encrypt(cur))
        // A decryption failure is treated the same as a content mismatch.
        val read = try { Vault.decrypt(f.readBytes()) } catch (e: Exception) { null }
        if (read == null || !read.contentEquals(cur)) {
            // The unverified copy is deleted before throwing, so snapshots never lists it.
            f.delete(); throw IllegalStateException("não consegui gravar e conferir a cópia de segurança")
        }
        // rotação: mantém só as 8 mais recentes
        copiesDir().listFiles { x -> x.name.endsWith(".bin") }?.sortedByDescending { it.name.removeSuffix(".bin").takeLast(19) }?.drop(8)?.forEach { it.delete() }
        return JSONObject().put("ok", true).put("name", f.name).put("bytes", cur.size)
    }

    private fun snapshots(): JSONArray {
        val arr = JSONArray()
        // Sorts by the full name, so copies group by tag first and then newest first within each
        // tag. This differs from the timestamp-only order used by rotation.
        copiesDir().listFiles { x -> x.name.endsWith(".bin") }?.sortedByDescending { it.name }?.forEach {
            // The time is the file's modification time in seconds.
            arr.put(JSONObject().put("name", it.name).put("time", it.lastModified() / 1000)
                .put("bytes", it.length()))
        }
        return arr
    }

    private fun readSnapshot(name: String): String {
        // Without "/" or "\" the name is a single path segment, so it can only refer to a .bin
        // file directly inside copias.
        if (name.contains('/') || name.contains('\\') || !name.endsWith(".bin"))
            throw IllegalArgumentException("nome inválido")
        val f = File(copiesDir(), name).takeIf { it.exists() }
            ?: throw IllegalArgumentException("cópia não encontrada")
        // A decryption error propagates and is reported as an ok=false reply.
        return Vault.decrypt(f.readBytes()).toString(Charsets.UTF_8)
    }

    /** Consulta/envio remoto do código registrado, autenticado pela prova
     *  da licença. */
    private fun pwRemote(a: JSONObject): JSONObject {
        val proof = lic.proof()
        // Unlike syncApi, a missing license is a normal reply with ok=false and a message, not an
        // exception.
        if (proof.isEmpty()) return JSONObject().put("ok", false)
            .put("error", "Sem licença ativa não há contato para enviar o código.")
        val fields = mutableMapOf<String, String>()
        // Every argument is sent as a string. "prova" is set afterwards, so a caller-supplied
        // prova is overwritten.
        a.keys().forEach { fields[it] = a.optString(it) }
        fields["prova"] = proof
        val resp = Net.post("https://servidor.example/api/btc_senha.php", fields, 20000)
        // The first element of parseKv's result is read as a field map. The status, destino and
        // msg fields decide the reply.
        val f = Net.parseKv(resp.getString("body")).first
        val ok = f["status"] == "ok"
        // destino is empty when the server does not send it.
        return JSONObject().put("ok", ok).put("destino", f["destino"] ?: "")
            .put("error", if (ok) "" else (f["msg"] ?: "sem resposta do servidor"))
    }

    /** Lê o texto da área de transferência na thread da UI (espera até 3 s). */
    private fun pasteText(): String {
        // Written on the UI thread and read here after the latch. If the wait times out, whatever
        // value is present then is returned, normally "".
        var out = ""
        val latch = CountDownLatch(1)
        // This method is only reached from pool threads, so the block is posted to the UI thread
        // and waited on rather than run inline.
        act.runOnUiThread {
            try {
                val cm = act.getSystemService(Context.CLIPBOARD_SERVICE)
                    as android.content.ClipboardManager
                val clip = cm.primaryClip
                if (clip != null && clip.itemCount > 0)
                    out = clip.getItemAt(0)?.coerceToText(act)?.toString() ?: ""
            } catch (_: Exception) {}
            // Runs even after a clipboard exception, because the catch swallows it, so the wait
            // ends as soon as the block finishes.
            latch.countDown()
        }
        // The result of await is ignored. After 3 seconds the method returns without the clipboard
        // text.
        latch.await(3, java.util.concurrent.TimeUnit.SECONDS)
        return out
    }

    /** Ponte do espelho nuvem: prova da licença → /api/btc_sync.php. */
    private fun syncApi(a: JSONObject): JSONObject {
        val proof = lic.proof()
        // Throws, so the interface gets an error reply rather than ok=false.
        if (proof.isEmpty()) throw IllegalArgumentException("A sincronização exige a versão completa (licença ativa).")
        val f = hashMapOf("prova" to proof)
        // Only these four keys are forwarded, and the license proof is always included.
        listOf("acao", "secret", "base", "blob").forEach { if (a.has(it)) f[it] = a.getString(it) }
        // A missing acao is null, which is not in the list, so it is rejected too.
        if (f["acao"] !in listOf("ver", "get", "put", "del"))
            throw IllegalArgumentException("ação inválida")
        return Net.post("https://servidor.example/api/btc_sync.php", f, 25000)
    }

    /** IA no servidor: repassa a payload (com a prova da licença, se houver). */
    private fun iaAsk(a: JSONObject): JSONObject {
        val payload = JSONObject(a.getString("payload"))
        val proof = lic.proof()
        // The proof is optional here: requests without a license are still sent.
        if (proof.isNotEmpty()) payload.put("prova", proof)
        val acao = payload.optString("acao", "chat")
        if (acao !in listOf("status", "aquecer", "chat")) throw IllegalArgumentException("ação inválida")
        // Chat answers get 170 s; status and aquecer get 20 s.
        val timeout = if (acao == "chat") 170000 else 20000
        return Net.post("https://servidor.example/api/btc_ia.php",
            mapOf("json" to payload.toString()), timeout)
    }

    /** Anexa uma imagem (base64) a um protocolo de suporte. */
    private fun supportAttach(a: JSONObject): JSONObject {
        // linkedMapOf keeps this field order in the request. consentimento is always sent as "1".
        val fields = linkedMapOf(
            "protocolo" to a.optString("protocolo"),
            "nome" to a.optString("nome"),
            "consentimento" to "1",
            "arquivo" to a.optString("arquivo"))
        // The bounds are inclusive and count base64 characters. An empty or missing arquivo gives
        // length 0 and is rejected before any network call.
        if (fields["arquivo"]!!.length !in 200..2_400_000)
            throw IllegalArgumentException("imagem inválida")
        val resp = Net.post("https://servidor.example/api/suporte_anexo.php", fields, 30000)
        val f = Net.parseKv(resp.getString("body")).first
        val ok = f["status"] == "ok"
        return JSONObject().put("ok", ok)
            .put("error", if (ok) "" else (f["msg"] ?: "o servidor não aceitou o anexo"))
    }

    /** Helpdesk: envia o relato ao servidor (com a prova da licença, se houver)
     *  e devolve o protocolo. */
    private fun support(a: JSONObject): JSONObject {
        val fields = mutableMapOf<String, String>()
        // All arguments are forwarded as strings. A present proof then overwrites any caller
        // "prova".
        a.keys().forEach { fields[it] = a.optString(it) }
        val proof = lic.proof()
        if (proof.isNotEmpty()) fields["prova"] = proof
        // No timeout is passed, so Net.post uses its own default.
        val resp = Net.post("https://servidor.example/api/suporte_relatar.php", fields)
        val f = Net.parseKv(resp.getString("body")).first
        // Success requires both status ok and a non-empty protocolo. An ok status without a
        // protocol is still reported as a failure.
        val ok = f["status"] == "ok" && !f["protocolo"].isNullOrEmpty()
        return JSONObject().put("ok", ok).put("protocolo", f["protocolo"] ?: "")
            .put("error", if (ok) "" else (f["msg"] ?: "o servidor não aceitou o envio"))
    }
}
