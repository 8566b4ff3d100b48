// The console start (stubs/start): runs MainActivity under Robolectric and plays the page's script
// and the person from standard input, printing every script the app evaluates as it comes.
//   method {json}     a Bridge call, as index.html makes it (the json may be left out)
//   @pick FILE...     the next picker answers with these files; @save FILE the next save dialog
//   @camera IMAGE     the next photo; @confirm / @cancel the next screen; @allow / @deny a permission
//   @bio ok|negative|error   the next biometric prompt; @lock on|off the device's screen lock
package stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        val host = Host.start()
        host.echo = { println(it); System.out.flush() }
        System.`in`.bufferedReader().forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachLine
            if (line.startsWith("@")) {
                val w = line.substring(1).trim().split(Regex("\\s+"))
                if (w[0] == "lock") host.lock(w.getOrNull(1) != "off") else host.answer(*w.toTypedArray())
                return@forEachLine
            }
            val sp = line.indexOf(' ')
            try {
                if (sp < 0) host.call(line) else host.call(line.substring(0, sp), line.substring(sp + 1).trim())
            } catch (e: AssertionError) { println("# ${e.message}") }
        }
    }
}
