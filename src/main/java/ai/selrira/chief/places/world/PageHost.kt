package ai.selrira.chief.places.world

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A WebView holding one of the server's map pages ([url]). The page talks to the app by calling
 * `window.<[channel]>.post(text)` with one envelope; the app answers by evaluating the script its
 * bridge writes. Envelopes are handed to [received] on the main thread.
 */
abstract class PageHost(context: Context, private val url: String, private val channel: String) {
    private val main = Handler(Looper.getMainLooper())

    /** The page's view; null once released. */
    var view: WebView? = create(context)
        private set

    @SuppressLint("SetJavaScriptEnabled")
    private fun create(context: Context): WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = WebViewClient()
        addJavascriptInterface(Channel(), channel)
    }

    private inner class Channel {
        @JavascriptInterface
        fun post(text: String) {
            main.post { if (view != null) received(text) }
        }
    }

    /** Loads the page. */
    fun load() {
        view?.loadUrl(url)
    }

    /** Runs one script the bridge wrote on the page; a null one (too large) is not sent. */
    protected fun send(script: String?) {
        if (script != null) view?.evaluateJavascript(script, null)
    }

    /** One envelope from the page. */
    protected abstract fun received(text: String)

    /** Drops the page and its view. */
    open fun release() {
        val gone = view ?: return
        view = null
        gone.removeJavascriptInterface(channel)
        gone.destroy()
    }
}
