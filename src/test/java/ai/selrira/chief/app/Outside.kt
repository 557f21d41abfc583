package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** A link opened from outside the app, as the system hands it to the running activity. The activity keeps the link
 *  as its intent; the launch intent is put back after, as ActivityScenario knows its activity by it (else it never
 *  sees the activity close). */
internal fun open(rule: AndroidComposeTestRule<*, *>, link: String, extras: Intent.() -> Unit = {}) =
    open(rule, Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply(extras))

/** An intent (e.g. a notification's) handed to the running activity, as [open] does. */
internal fun open(rule: AndroidComposeTestRule<*, *>, intent: Intent) {
    rule.runOnUiThread {
        val launch = rule.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
        rule.activity.intent = launch
    }
}

/** "Continue with Google" on the sign-in screen: the Custom Tab goes to the server, which (standing in for Google's
 *  consent) sends the browser back to the app with its return link. */
internal fun throughGoogle(rule: AndroidComposeTestRule<*, *>) {
    waitFor(rule, "Welcome back")
    // While the browser has the sign-in the button spins without end, so the screen is not read until it returns.
    rule.onNodeWithText("Continue with Google").performClick()
    val tab = (1..100).firstNotNullOf { shadowOf(rule.activity).nextStartedActivity ?: null.also { Thread.sleep(50) } }
    follow(rule, tab.data.toString())
}

/** The page [url] the app opened in its Custom Tab, on the stand-in (standing in for Google's consent): it sends the
 *  browser back to the app, which is handed the return link. */
internal fun follow(rule: AndroidComposeTestRule<*, *>, url: String) {
    val page = URL(url).openConnection() as HttpURLConnection
    page.instanceFollowRedirects = false
    check(page.responseCode == 302) { "the page sends the browser back" }
    open(rule, page.getHeaderField("Location"))
}

/** Signs [email] in with the code the server mails it (an account new to the server, unless it knows the address). */
internal fun throughMail(rule: AndroidComposeTestRule<*, *>, server: StandInServer, email: String) {
    waitFor(rule, "Welcome back")
    type(rule, "Email", email)
    tap(rule, "Email me a code")
    waitFor(rule, "Code from the mail")
    type(rule, "Code from the mail", server.mail.last().substringAfterLast(' '))
    tap(rule, "Sign in")
}
