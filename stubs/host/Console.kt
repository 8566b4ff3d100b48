// The console start (stubs/start): runs MainActivity under Robolectric and plays the page's script
// and the person from standard input, printing every script the app evaluates as it comes and, after
// each line, the system's side as "#" lines (activities, notifications, print jobs, media, window).
//   method {json}     a Bridge call, as index.html makes it (the json may be left out)
//   @pick FILE...     the next picker answers with these files; @save FILE the next save dialog
//   @camera IMAGE     the next photo; @confirm / @cancel the next screen; @allow / @deny a permission
//   @bio ok|negative|error   the next biometric prompt; @lock on|off the device's screen lock
//   @jobs             runs every job the app has scheduled, as the system's JobScheduler does
//   {{a.0.b}} in the json stands for that value of the last answer, as the page's script would take it
package stubs

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        val host = Host.start()
        host.echo = { println(it); System.out.flush() }
        var last: Any? = null
        System.`in`.bufferedReader().forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachLine
            if (line.startsWith("@")) {
                val w = line.substring(1).trim().split(Regex("\\s+"))
                when (w[0]) {
                    "lock" -> host.lock(w.getOrNull(1) != "off")
                    "jobs" -> host.runJobs()
                    else -> host.answer(*w.toTypedArray())
                }
                host.system().forEach(::println)
                return@forEachLine
            }
            val sp = line.indexOf(' ')
            val args = if (sp < 0) "{}" else Regex("\\{\\{([^}]+)}}").replace(line.substring(sp + 1).trim()) { m ->
                m.groupValues[1].split('.').fold(last) { v, k ->
                    when (v) { is JSONObject -> v.opt(k); is JSONArray -> v.opt(k.toIntOrNull() ?: -1); else -> null }
                }?.toString() ?: ""
            }
            try { last = host.call(if (sp < 0) line else line.substring(0, sp), args).value }
            catch (e: AssertionError) { println("# ${e.message}") }
            host.system().forEach(::println)
        }
    }
}
