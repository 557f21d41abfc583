package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.HandoffTarget
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Opens a page of the site in a Chrome Custom Tab, and notes that the browser has gone so a
 * return to the app can be told apart.
 */
class SetupBrowser(private val context: Context, private val api: ChiefApi) {
    /**
     * This is Compose state, so a screen reading it redraws when a launch sets it or cameBack
     * clears it.
     */
    var awaiting by mutableStateOf(false)

    /**
     * Open a page in a custom tab. A page on the server's own origin is handed off through the
     * account by its path, so the tab opens signed in: with [minted] the whole path goes along,
     * otherwise its query and fragment are dropped and only a plain path is handed off. Anything
     * else opens as given, and only http and https pages open at all.
     */
    suspend fun open(raw: String, minted: Boolean = false) {
        pre(raw.isNotEmpty()) { "a page to open" }
        val base = api.server.origin.trimEnd('/')
        val relative = raw.takeIf { it.startsWith("$base/") }?.removePrefix(base)
        val path = relative?.let { if (minted) it else it.substringBefore('?').substringBefore('#') }
        // A path starting "//" would read as another host, so it is never handed off. Without
        // minted, only letters, digits, '/', '_' and '-' pass.
        val url = if (path != null && !path.startsWith("//") &&
            (minted || Regex("^/[A-Za-z0-9/_-]*$").matches(path))
        ) {
            // A failed handoff falls back to the raw URL, which then opens without the account.
            placeAttempt { api.account.handoff(HandoffTarget.BROWSER, path) }
                .let { (it as? PlaceRead.Got)?.got?.url ?: raw }
        } else {
            raw
        }
        // This check also applies to the URL a handoff returns.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        val tab = CustomTabsIntent.Builder().setShowTitle(true).build()
        // This is set before the launch so the return can be seen. It is cleared again when no
        // activity takes the tab.
        awaiting = true
        try {
            tab.launchUrl(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            // No browser to open the page: nothing is awaited.
            awaiting = false
        }
    }

    /** Return from the browser once: true only on the first call after a launch. */
    fun cameBack(): Boolean {
        if (!awaiting) return false
        awaiting = false
        return true
    }
}
