// Stand-in for the system's print service, which Robolectric lacks: a shadow of PrintManager.print
// that records each print job by its name, for the console and the tests.
package stubs

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name)
        return null
    }

    companion object {
        @JvmField val jobs = LinkedBlockingQueue<String>()
    }
}
