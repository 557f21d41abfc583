package ai.selrira.chief.places.keys

import ai.selrira.chief.contract.pre
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Failures are told through the model, which also holds what the person is expected to come back
 * from.
 */
class KeysBrowser(
    private val context: Context,
    private val model: KeysModel,
) {
    /** Open a page where the person finishes something, and wait for their return. */
    fun open(url: String, what: String) {
        // The url is checked in launch; only the description of the task is required here.
        pre(what.isNotEmpty()) { "what the person finishes there" }
        launch(url, what)
    }

    /** Open a page for reading, with nothing to wait for at its other end. */
    fun visit(url: String) = launch(url, null)

    /**
     * A null finishes opens the page without setting anything to await.
     */
    private fun launch(url: String, finishes: String?) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            // The reply is server text; never open a scheme that isn't a web page.
            model.say(KeyNotice("Chief's answer named a page this app can't open.", KeyNotice.Tone.BAD))
            return
        }
        // Toolbar colours for the light and the dark scheme.
        val intent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(-526864).build(),
            )
            .setColorSchemeParams(
                CustomTabsIntent.COLOR_SCHEME_DARK,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(-15461615).build(),
            )
            .setShowTitle(true).build()

        // Wait for the return before opening, so it is already awaited when the page finishes.
        if (finishes != null) model.awaitingReturn = finishes
        try {
            // Only the scheme was checked; Uri.parse itself does not reject a malformed address.
            intent.launchUrl(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            // No browser to open it; stop waiting for a return that cannot come.
            if (finishes != null) model.awaitingReturn = null
            model.say(KeyNotice("Chief couldn't open the browser. Try again.", KeyNotice.Tone.BAD))
        }
    }
}
