package br.blog.lminformatica.btccontrol

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.Host
import stubs.ShadowPrintManager

/** One short test a job, each through the JavaScript interface that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    lateinit var h: Host
    val act get() = h.activity

    @Before fun start() { h = Host.start() }

    fun ok(m: String, a: String = "{}"): Any? = h.call(m, a).also { assertTrue("$m: ${it.value}", it.ok) }.value
    fun obj(m: String, a: String = "{}") = ok(m, a) as JSONObject
    fun err(m: String, a: String = "{}") = h.call(m, a).also { assertFalse(it.ok) }.obj.getString("error")
    fun temp(name: String, bytes: ByteArray = ByteArray(0)) =
        File(createTempDirectory().toFile(), name).apply { writeBytes(bytes) }
    fun pdf(text: String) = temp("nota.pdf").also { f ->
        PDDocument().use { d ->
            val p = PDPage(); d.addPage(p)
            PDPageContentStream(d, p).use {
                it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 40f)
                it.newLineAtOffset(60f, 600f); it.showText(text); it.endText()
            }
            d.save(f)
        }
    }
    /** Picks the file for ocr.read and returns its item (text and staged token). */
    fun read(path: String): JSONObject { h.answer("pick", path); return obj("ocr.read").getJSONArray("items").getJSONObject(0) }

    @Test fun ready() {
        assertEquals(View.INVISIBLE, h.web.visibility)
        assertEquals(true, ok("ui.ready"))
        assertEquals(View.VISIBLE, h.web.visibility)
    }

    @Test fun licence() {
        assertEquals("demo", obj("lic.status").getString("state"))
        val r = obj("lic.activate", """{"key":"LB1-AAAA","name":"Ana","email":"a@b.c","phone":"1"}""")
        assertEquals("invalid", r.getString("state")); assertFalse(r.getBoolean("ok"))
        assertEquals(true, ok("lic.remove"))
    }

    @Test fun owner() {
        assertFalse(obj("owner.state").getBoolean("conflict"))
        assertEquals("Licença inválida: nada foi alterado.", obj("owner.switch").getString("error"))
        assertEquals(false, ok("owner.cancel"))
    }

    @Test fun accessCode() {
        assertFalse(obj("pw.status").getBoolean("has"))
        ok("pw.set", """{"pw":"1234"}""")
        assertTrue(obj("pw.status").getBoolean("has"))
        assertFalse(obj("pw.verify", """{"pw":"9999"}""").getBoolean("ok"))
        assertTrue(obj("pw.verify", """{"pw":"1234"}""").getBoolean("ok"))
        assertEquals("senha atual incorreta", err("pw.set", """{"pw":"5678","old":"0000"}"""))
        ok("pw.clear", """{"old":"1234"}""")
        assertFalse(obj("pw.status").getBoolean("has"))
    }

    @Test fun remoteCodeNeedsLicence() {
        for (m in listOf("pw.send", "pw.check"))
            assertEquals("Sem licença ativa não há contato para enviar o código.", obj(m).getString("error"))
    }

    @Test fun prefs() {
        ok("prefs.set", """{"key":"tema","value":"escuro"}""")
        assertEquals("escuro", ok("prefs.get", """{"key":"tema"}"""))
    }

    @Test fun store() {
        assertNull(ok("store.load"))
        assertEquals(9, obj("store.save", """{"data":"{\"a\":[1]}"}""").getInt("bytes"))
        assertEquals("""{"a":[1]}""", ok("store.load"))
    }

    @Test fun copies() {
        ok("store.save", """{"data":"v1"}""")
        val name = obj("store.snapshot", """{"tag":"manual"}""").getString("name")
        ok("store.save", """{"data":"v2"}""")
        assertEquals(name, (ok("store.snapshots") as JSONArray).getJSONObject(0).getString("name"))
        assertEquals("v1", ok("store.snapshotRead", """{"name":"$name"}"""))
        assertEquals("nome inválido", err("store.snapshotRead", """{"name":"../dados.bin"}"""))
    }

    @Test fun chat() {
        ok("chat.save", """{"data":"[\"oi\"]"}""")
        assertEquals("[\"oi\"]", ok("chat.load"))
        ok("chat.clear")
        assertNull(ok("chat.load"))
    }

    @Test fun support() {
        val p = obj("support.send", """{"assunto":"Erro","mensagem":"Não abre"}""").getString("protocolo")
        assertTrue(p.isNotEmpty())
        val img = Base64.encodeToString(File("stubs/exemplo/nota.png").readBytes(), Base64.NO_WRAP)
        assertTrue(obj("support.attach", """{"protocolo":"$p","nome":"tela.png","arquivo":"$img"}""").getBoolean("ok"))
        assertTrue(File("target/servidor/suporte/$p/tela.png").exists())
        assertFalse(obj("support.send", """{"assunto":"","mensagem":""}""").getBoolean("ok"))
    }

    @Test fun pickFile() {
        h.answer("pick", temp("a.txt", "olá".toByteArray()).path)
        assertEquals("olá", obj("ui.pickFile").getString("text"))
        h.answer("pick", temp("b.bin", byteArrayOf(1, 2)).path)
        assertEquals("AQI=", obj("ui.pickFile", """{"binary":true}""").getString("b64"))
        assertTrue(obj("ui.pickFile").getBoolean("cancel"))
    }

    @Test fun ai() {
        val r = obj("ia.ask", """{"payload":"{\"acao\":\"chat\",\"mensagens\":[{\"texto\":\"qual o saldo?\"}]}"}""")
        assertEquals(200, r.getInt("status"))
        assertTrue(r.getString("body").contains("qual o saldo?"))
        assertEquals("ação inválida", err("ia.ask", """{"payload":"{\"acao\":\"apagar\"}"}"""))
    }

    @Test fun ocr() {
        h.answer("pick", "stubs/exemplo/nota.png")
        val r = h.call("ocr.read")
        assertTrue(r.obj.getJSONArray("items").getJSONObject(0).getString("text").contains("123,45"))
        assertEquals(listOf("ocr.progress", "ocr.step", "ocr.step", "ocr.step"), r.events.map { it.first })
        assertTrue(obj("ocr.read").getBoolean("cancel"))
        assertEquals(true, ok("ocr.cancel"))
        assertTrue(Ocr.cancelled)
    }

    @Test fun printHtml() {
        ok("ui.printHtml", """{"html":"<p>recibo</p>","title":"Recibo"}""")
        assertEquals("Recibo", ShadowPrintManager.jobs.poll())
        assertNull(ReflectionHelpers.getField<WebView>(act, "printView"))
    }

    @Test fun saveFile() {
        val f = File(createTempDirectory().toFile(), "sai.txt")
        h.answer("save", f.path)
        assertEquals("sai.txt", obj("ui.saveFile", """{"name":"sai.txt","text":"conteúdo"}""").getString("name"))
        assertEquals("conteúdo", f.readText())
        assertTrue(obj("ui.saveFile", """{"name":"x.txt"}""").getBoolean("cancel"))
    }

    @Test fun notifications() {
        ok("ui.notify", """{"text":"Saldo mudou"}""")
        val nm = act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("Saldo mudou", shadowOf(nm).allNotifications[0].extras.getString("android.text"))
        h.answer("deny")
        assertFalse(obj("ui.notifPerm").getBoolean("granted"))
        h.answer("allow")
        assertTrue(obj("ui.notifPerm").getBoolean("granted"))
    }

    @Test fun watch() {
        val page = File("stubs/server/data/vigia-teste.txt")
        try {
            page.writeText("a")
            ok("watch.set", """{"on":true,"every":5,"items":[{"url":"https://servidor.example/vigia-teste.txt","label":"Carteira"}]}""")
            val js = act.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            assertEquals(15 * 60_000L, js.allPendingJobs.single().intervalMillis)
            val nm = shadowOf(act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            h.runJobs(); assertEquals(0, nm.allNotifications.size)
            page.writeText("b")
            h.runJobs(); assertEquals("Carteira: houve movimento", nm.allNotifications[0].extras.getString("android.text"))
            ok("watch.set", """{"on":false}""")
            assertTrue(js.allPendingJobs.isEmpty())
        } finally { page.delete() }
    }

    @Test fun share() {
        ok("ui.share", """{"text":"meu endereço"}""")
        val chooser = shadowOf(act).nextStartedActivity
        @Suppress("DEPRECATION")
        assertEquals("meu endereço", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun deviceCredential() {
        assertFalse(obj("sec.auth").getBoolean("secure"))
        h.lock(true)
        h.answer("confirm")
        assertTrue(obj("sec.auth").getBoolean("ok"))
        assertFalse(obj("sec.auth").getBoolean("ok"))
    }

    @Test fun biometric() {
        h.answer("bio", "ok")
        assertTrue(obj("sec.bio").getBoolean("ok"))
        h.answer("bio", "negative")
        assertTrue(obj("sec.bio").getBoolean("negative"))
        h.answer("bio", "error")
        assertEquals(7, obj("sec.bio").getInt("code"))
    }

    @Test fun attachments() {
        val item = read("stubs/exemplo/nota.png")
        val token = item.getString("token")
        assertEquals("ok", obj("att.preview", """{"token":"$token"}""").getString("state"))
        val rec = obj("att.add", """{"ownerKind":"entry","ownerId":"e1","token":"$token"}""")
        val id = rec.getString("Id"); val sha = rec.getString("Sha256")
        assertEquals("ok", (ok("att.list", """{"ownerId":"e1"}""") as JSONArray).getJSONObject(0).getString("State"))
        val raw = obj("att.raw", """{"sha":"$sha"}""").getString("b64")
        assertEquals(raw, obj("att.data", """{"id":"$id"}""").getString("b64"))
        assertTrue(obj("att.put", """{"sha":"$sha","b64":"$raw"}""").getBoolean("kept"))
        val out = File(createTempDirectory().toFile(), "nota.png")
        h.answer("save", out.path)
        ok("att.export", """{"id":"$id"}""")
        assertTrue(out.readBytes().contentEquals(File("stubs/exemplo/nota.png").readBytes()))
        val copy = JSONArray().put(JSONObject(rec.toString()).put("Id", "at-outro").put("OwnerId", "e2"))
        assertEquals(1, obj("att.merge", """{"records":${JSONObject.quote(copy.toString())}}""").getInt("added"))
        assertEquals(2, obj("att.stats").getInt("count"))
        assertTrue(obj("att.remove", """{"id":"$id"}""").getBoolean("ok"))
        val pdf = read(pdf("TOTAL 99,90").path)
        assertTrue(pdf.getString("text").contains("99,90"))
        val pid = obj("att.add", """{"ownerKind":"tx","ownerId":"t1","token":"${pdf.getString("token")}"}""").getString("Id")
        val page = obj("att.page", """{"id":"$pid","page":0}""")
        assertEquals(1, page.getInt("pages")); assertTrue(page.getBoolean("jpeg"))
        assertTrue(obj("att.data", """{"id":"$pid"}""").getBoolean("pdf"))
        ok("att.discard", """{"tokens":["$token"]}""")
        assertEquals("removido", obj("att.preview", """{"token":"$token"}""").getString("state"))
        File(act.filesDir, "anexos/indice.bin").delete() // um save parado entre apagar o índice e renomear o .tmp
        assertEquals(1, obj("att.stats").getInt("count"))
    }

    @Test fun clipboard() {
        ok("ui.copy", """{"text":"bc1qxyz"}""")
        assertEquals("bc1qxyz", obj("ui.paste").getString("text"))
    }

    @Test fun open() {
        ok("ui.open", """{"url":"https://servidor.example/ajuda"}""")
        assertEquals(Intent.ACTION_VIEW, shadowOf(act).nextStartedActivity.action)
        assertEquals("somente https", err("ui.open", """{"url":"http://servidor.example/"}"""))
    }

    @Test fun shot() {
        val uri = Uri.parse(obj("ui.shot").getString("uri"))
        assertNotNull(BitmapFactory.decodeStream(act.contentResolver.openInputStream(uri)))
        obj("ui.shot", """{"mode":"share"}""")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).nextStartedActivity.action)
    }

    @Test fun window() {
        ok("ui.setSecure", """{"on":true}""")
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        ok("ui.systemBars", """{"dark":true}""")
        @Suppress("DEPRECATION") assertEquals(act.getColor(R.color.splash_bg), act.window.statusBarColor)
        ok("app.finish")
        assertTrue(act.isFinishing)
    }

    @Test fun httpGet() {
        val r = obj("http.get", """{"url":"https://servidor.example/api/btc_versao.php","accept":"text/plain"}""")
        assertEquals(200, r.getInt("status"))
        assertTrue(r.getString("body").contains("versao=1.0.1"))
    }

    @Test fun qr() {
        val m = QRCodeWriter().encode("bitcoin:bc1qteste", BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        val f = temp("qr.png"); ImageIO.write(img, "png", f)
        h.answer("camera", f.path)
        assertEquals("bitcoin:bc1qteste", obj("qr.scan").getString("text"))
        h.answer("camera", "stubs/exemplo/nota.png")
        assertFalse(obj("qr.scan").getBoolean("ok"))
    }

    @Test fun appInfo() {
        val r = obj("app.info")
        assertEquals("1.0.0", r.getString("versionName")); assertEquals(1, r.getInt("versionCode"))
    }

    @Test fun updates() {
        ok("store.save", """{"data":"x"}""")
        val c = obj("upd.check")
        assertTrue(c.getBoolean("available"))
        val r = h.call("upd.install", """{"url":"${c.getString("url")}","sha256":"${c.getString("sha256")}"}""")
        assertTrue(r.obj.getBoolean("ok"))
        assertEquals(listOf("backup", "download", "verify", "install"), r.events.filter { it.first == "upd.step" }.map { it.second })
        assertEquals(1, File(act.filesDir, "pre_update").list()!!.size)
        assertEquals(1, act.packageManager.packageInstaller.allSessions.size)
        assertEquals(true, ok("upd.cancel"))
        assertFalse(obj("upd.canInstall").getBoolean("ok"))
    }

    @Test fun syncNeedsLicence() {
        assertEquals("A sincronização exige a versão completa (licença ativa).", err("sync.api", """{"acao":"ver"}"""))
    }
}
