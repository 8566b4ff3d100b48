package br.blog.lminformatica.btccontrol

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/** Tela única: a interface é a página em um WebView; o Bridge atende o JavaScript. */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private var printView: WebView? = null   // mantém o WebView da impressão vivo até carregar
    private val results = ConcurrentHashMap<Int, (Int, Intent?) -> Unit>()
    private val seq = AtomicInteger(100)

    val versionName: String get() = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    val versionCode: Long get() = packageManager.getPackageInfo(packageName, 0).longVersionCode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Net.version = versionName
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.visibility = View.INVISIBLE   // a abertura (splash_bg) fica visível até a página avisar
        web.addJavascriptInterface(Bridge(this), "Bridge")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
        confirmInstall(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        confirmInstall(intent)
    }

    /** Retorno do PackageInstaller: abre a confirmação que o instalador pede. */
    private fun confirmInstall(i: Intent?) {
        if (i?.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            == PackageInstaller.STATUS_PENDING_USER_ACTION)
            @Suppress("DEPRECATION") i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
    }

    fun js(code: String) = runOnUiThread { web.evaluateJavascript(code, null) }

    fun onJsReady() = runOnUiThread { web.visibility = View.VISIBLE }

    /** Roda `open` na thread da UI e espera (na thread do pool) a resposta que ele entrega. */
    private fun <T> waitFor(open: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var out: T? = null
        var err: Throwable? = null
        runOnUiThread {
            try { open { v -> if (latch.count > 0) { out = v; latch.countDown() } } }
            catch (e: Throwable) { err = e; latch.countDown() }
        }
        latch.await()
        err?.let { throw it }
        @Suppress("UNCHECKED_CAST") return out as T
    }

    private fun result(i: Intent): Pair<Int, Intent?> = waitFor { done ->
        val rc = seq.incrementAndGet()
        results[rc] = { code, data -> done(code to data) }
        startActivityForResult(i, rc)
    }

    @Deprecated("Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        results.remove(requestCode)?.invoke(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        results.remove(requestCode)?.invoke(grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED, null)
    }

    private fun cancel() = JSONObject().put("ok", false).put("cancel", true)

    private fun openDocument(type: String) =
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)

    fun pickImages(): List<Uri> {
        val (code, d) = result(openDocument("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        if (code != RESULT_OK || d == null) return emptyList()
        val clip = d.clipData ?: return listOfNotNull(d.data)
        return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
    }

    fun pickFile(binary: Boolean): JSONObject {
        val (code, d) = result(openDocument("*/*"))
        val uri = d?.data
        if (code != RESULT_OK || uri == null) return cancel()
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("não consegui abrir o arquivo")
        val out = JSONObject().put("ok", true).put("name", Ocr.name(this, uri))
        return if (binary) out.put("b64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        else out.put("text", String(bytes, Charsets.UTF_8))
    }

    fun saveFile(name: String, mime: String, text: String, b64: String): JSONObject {
        val (code, d) = result(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime).putExtra(Intent.EXTRA_TITLE, name))
        val uri = d?.data
        if (code != RESULT_OK || uri == null) return cancel()
        val bytes = if (b64.isNotEmpty()) Base64.decode(b64, Base64.DEFAULT) else text.toByteArray(Charsets.UTF_8)
        contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
            ?: throw IllegalStateException("não consegui gravar o arquivo")
        return JSONObject().put("ok", true).put("name", name)
    }

    fun scanQr(): JSONObject {
        val (code, d) = result(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        @Suppress("DEPRECATION") val bmp = (if (code == RESULT_OK) d?.getParcelableExtra<Bitmap>("data") else null)
            ?: return cancel()
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return try {
            val r = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
            JSONObject().put("ok", true).put("text", r.text)
        } catch (e: ReaderException) {
            JSONObject().put("ok", false).put("error", "Nenhum código QR encontrado na foto.")
        }
    }

    fun authenticate(): JSONObject {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        @Suppress("DEPRECATION")
        val i = if (km.isDeviceSecure) km.createConfirmDeviceCredentialIntent(getString(R.string.app_name), null) else null
        if (i == null) return JSONObject().put("ok", true).put("secure", false)
        return JSONObject().put("ok", result(i).first == RESULT_OK)
    }

    fun biometric(title: String, subtitle: String, desc: String, negative: String): JSONObject = waitFor { done ->
        val b = BiometricPrompt.Builder(this).setTitle(title).setDescription(desc)
            .setNegativeButton(negative, mainExecutor) { _, _ -> done(JSONObject().put("ok", false).put("negative", true)) }
        if (subtitle.isNotEmpty()) b.setSubtitle(subtitle)
        b.build().authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult?) {
                done(JSONObject().put("ok", true))
            }
            override fun onAuthenticationError(code: Int, msg: CharSequence?) {
                done(JSONObject().put("ok", false).put("code", code).put("error", msg?.toString() ?: ""))
            }
        })
    }

    fun notifPerm(): JSONObject {
        if (Build.VERSION.SDK_INT < 33) return JSONObject()
            .put("granted", (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled())
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            return JSONObject().put("granted", true)
        val code = waitFor<Int> { done ->
            val rc = seq.incrementAndGet()
            results[rc] = { c, _ -> done(c) }
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), rc)
        }
        return JSONObject().put("granted", code == PackageManager.PERMISSION_GRANTED)
    }

    fun printHtml(html: String, title: String) = runOnUiThread {
        val w = WebView(this)
        printView = w
        w.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                (getSystemService(PRINT_SERVICE) as PrintManager).print(title,
                    view.createPrintDocumentAdapter(title), PrintAttributes.Builder().build())
                printView = null
            }
        }
        w.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun shareText(text: String) = runOnUiThread {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text), null))
    }

    fun screenshot(mode: String): JSONObject {
        val bmp = waitFor<Bitmap> { done ->
            val b = Bitmap.createBitmap(maxOf(1, web.width), maxOf(1, web.height), Bitmap.Config.ARGB_8888)
            web.draw(Canvas(b)); done(b)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "btccontrol-${System.currentTimeMillis()}.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("não consegui salvar a captura")
        contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (mode == "share") runOnUiThread {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
        }
        return JSONObject().put("ok", true).put("uri", uri.toString())
    }

    fun setSecure(on: Boolean) = runOnUiThread {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** Barras do sistema na cor do tema; ícones claros no escuro e escuros no claro. */
    @Suppress("DEPRECATION")
    fun setBars(dark: Boolean) = runOnUiThread {
        val c = if (dark) getColor(R.color.splash_bg) else Color.WHITE
        window.statusBarColor = c
        window.navigationBarColor = c
        if (Build.VERSION.SDK_INT >= 30) {
            val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            window.insetsController?.setSystemBarsAppearance(if (dark) 0 else light, light)
        } else window.decorView.systemUiVisibility = if (dark) 0 else
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
}
