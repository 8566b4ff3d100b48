// Stand-in for the WebView's JavaScript engine, which Robolectric lacks: a shadow that keeps every
// script the app evaluates, in order, so the console and the tests read window.__nr and window.__ne,
// and finishes each loadDataWithBaseURL as the engine does (onPageFinished on the main looper).
package stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (script != null) scripts.add(script)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    companion object {
        @JvmField val scripts = LinkedBlockingQueue<String>()
    }
}
