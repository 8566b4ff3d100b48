// Stand-in for the page's script and the person using the phone, for the app hosted by Robolectric:
// launches MainActivity, calls the JavaScript interface it registered exactly as index.html does,
// reads every script the app evaluates (window.__nr answers, window.__ne events), and answers the
// pickers, save dialogs, camera, device-credential, permission and biometric prompts. Plays the
// system's JobScheduler on demand and tells the system's side (activities, notifications, print
// jobs, media files, window state) for the console.
package stubs

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import br.blog.lminformatica.btccontrol.MainActivity
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

class Host private constructor(val activity: MainActivity) {
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge: Any = Shadow.extract<ShadowWebView>(web).getJavascriptInterface("Bridge")
    private val answers = ArrayDeque<List<String>>()
    private var seq = 0
    private val shownNotes = HashSet<Notification>()
    private var shownWindow = windowState()
    var echo: (String) -> Unit = {}

    class Reply(val ok: Boolean, val value: Any?, val events: List<Pair<String, Any?>>) {
        val obj get() = value as JSONObject
    }

    companion object {
        private val NR = Regex("""window\.__nr\((\d+),(true|false),(.*)\)""", RegexOption.DOT_MATCHES_ALL)
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        private val NE = Regex("""window\.__ne\('([^']*)','(.*)'\)""", RegexOption.DOT_MATCHES_ALL)

        @JvmStatic
        fun start(): Host {
            KeyStoreStandIn.register()
            StubServer.start(File("stubs/server/data"), File("target/servidor"))
            Robolectric.setupContentProvider(ConsoleDocs::class.java, ConsoleDocs.AUTHORITY)
            Robolectric.setupContentProvider(ConsoleDocs::class.java, MediaStore.AUTHORITY)
            RecordingWebView.scripts.clear(); ShadowPrintManager.jobs.clear(); ConsoleDocs.media.clear()
            return Host(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }

        private fun parse(json: String): Any? = JSONTokener(json).nextValue().takeIf { it != JSONObject.NULL }
    }

    /** The person's next answer: pick FILE..., save FILE, camera IMAGE, confirm, cancel, allow, deny,
     *  bio ok|negative|error. */
    fun answer(vararg words: String) { answers.add(words.toList()) }

    fun lock(secure: Boolean) =
        shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(secure)

    /** Bridge.call(id, method, args) with a new id; idles the main looper until window.__nr(id, ...) comes. */
    fun call(method: String, args: String = "{}", timeoutMs: Long = 120_000): Reply {
        val id = ++seq
        bridge.javaClass.getMethod("call", Int::class.javaPrimitiveType, String::class.java, String::class.java)
            .invoke(bridge, id, method, args)
        val events = ArrayList<Pair<String, Any?>>()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            answerPending()
            while (true) {
                val s = RecordingWebView.scripts.poll() ?: break
                echo(s)
                NE.matchEntire(s)?.let { events.add(it.groupValues[1] to parse(it.groupValues[2])) }
                val m = NR.matchEntire(s) ?: continue
                if (m.groupValues[1].toInt() == id)
                    return Reply(m.groupValues[2] == "true", parse(JSONTokener(m.groupValues[3]).nextValue() as String), events)
            }
            Thread.sleep(5)
        }
        throw AssertionError("sem resposta para $method em $timeoutMs ms")
    }

    /** What the system's JobScheduler does when each scheduled job's period comes: creates the job's
     *  service, calls onStartJob and waits for jobFinished. */
    fun runJobs() {
        val js = activity.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        for (job in js.allPendingJobs) {
            val svc = Robolectric.setupService(Class.forName(job.service.className).asSubclass(JobService::class.java))
            // onStartJob gets null here, where the system passes JobParameters, and every pending
            // job runs at once, whatever its period or constraints.
            if (svc.onStartJob(null)) while (!Shadow.extract<ShadowJobService>(svc).getIsJobFinished()) Thread.sleep(10)
        }
    }

    /** The system's side since the last call, as "#" lines: activities started, notifications posted,
     *  print jobs, media files written and the window's state when it changes. */
    fun system(): List<String> {
        val out = ArrayList<String>()
        while (true) {
            val i = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("DEPRECATION") val inner = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            out.add("# atividade: " + describe(i) + (inner?.takeIf { i.action == Intent.ACTION_CHOOSER }?.let { " -> " + describe(it) } ?: ""))
        }
        shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .filter { shownNotes.add(it) }.forEach {
                out.add("# notificação: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        while (true) out.add("# impressão: " + (ShadowPrintManager.jobs.poll() ?: break))
        while (true) ConsoleDocs.media.poll()?.let { out.add("# mídia: ${it.path} (${it.length()} bytes)") } ?: break
        windowState().takeIf { it != shownWindow }?.let { shownWindow = it; out.add("# janela: $it") }
        return out
    }

    @Suppress("DEPRECATION")
    private fun describe(i: Intent) = listOfNotNull(i.action, i.data?.let { "data=$it" }, i.type?.let { "type=$it" },
        i.getStringExtra(Intent.EXTRA_TEXT)?.let { "text=$it" },
        i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { "stream=$it" }).joinToString(" ")

    @Suppress("DEPRECATION")
    private fun windowState() = "FLAG_SECURE %s, barra de status #%08X%s".format(
        if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) "ligado" else "desligado",
        activity.window.statusBarColor, if (activity.isFinishing) ", encerrando" else "")

    private fun next(): List<String> = answers.removeFirstOrNull() ?: listOf("cancel")

    private fun answerPending() {
        val sa = shadowOf(activity)
        sa.nextStartedActivityForResult?.let { r ->
            val a = next()
            val files = a.drop(1).map { File(it) }
            val data = Intent()
            val code = when (a[0]) {
                "pick" -> {
                    data.data = ConsoleDocs.uri(files[0])
                    if (files.size > 1) data.clipData = ClipData.newRawUri("", ConsoleDocs.uri(files[0]))
                        .apply { files.drop(1).forEach { addItem(ClipData.Item(ConsoleDocs.uri(it))) } }
                    Activity.RESULT_OK
                }
                "save" -> { data.data = ConsoleDocs.uri(files[0]); Activity.RESULT_OK }
                "camera" -> { data.putExtra("data", BitmapFactory.decodeFile(files[0].path)); Activity.RESULT_OK }
                "confirm" -> Activity.RESULT_OK
                "allow", "deny" -> {
                    val names = r.intent.getStringArrayExtra(PERMISSION_NAMES) ?: emptyArray()
                    if (a[0] == "allow") shadowOf(activity.application).grantPermissions(*names)
                    data.putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size) {
                        if (a[0] == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
                    Activity.RESULT_OK
                }
                else -> Activity.RESULT_CANCELED
            }
            sa.receiveResult(r.intent, code, data)
        }
        val prompt = ShadowBiometricPrompt.getCurrentPrompt() ?: return
        val a = next()
        when (a.getOrNull(1).takeIf { a[0] == "bio" }) {
            "ok" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            "negative" -> {
                val info = ReflectionHelpers.getField<Any>(prompt, "mNegativeButtonInfo")
                ReflectionHelpers.getField<DialogInterface.OnClickListener>(info, "listener")
                    .onClick(null, DialogInterface.BUTTON_NEGATIVE)
                ShadowBiometricPrompt.reset()
            }
            "error" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Muitas tentativas.")
            else -> ShadowBiometricPrompt.cancelCurrentSession()
        }
    }
}
