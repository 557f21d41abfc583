package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SH6, SH7, SH9: the other ways in, and the first run after them. */
@RunWith(RobolectricTestRunner::class)
class SignInWaysTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** SH6 and SH9: Google in a Custom Tab, the return link, then the first run's greeting. */
    @Test fun continuesWithGoogleThroughTheBrowser() {
        waitFor(rule, "Welcome back")
        // While the browser has the sign-in the button spins without end, so the screen is not read until it returns.
        rule.onNodeWithText("Continue with Google").performClick()
        // The Custom Tab: the browser asks the server, which (standing in for Google's consent) sends it back to the app.
        val tab = (1..100).firstNotNullOf { shadowOf(rule.activity).nextStartedActivity ?: null.also { Thread.sleep(50) } }
        val google = URL(tab.data.toString()).openConnection() as HttpURLConnection
        google.instanceFollowRedirects = false
        assertEquals(302, google.responseCode)
        open(rule, google.getHeaderField("Location"))
        waitFor(rule, "You're in, Google.")
    }

    /** SH7: the link under a computer's code, pasted; it names another (https) server, so the phone asks first. */
    @Test fun signsInWithAPastedCodeFromAComputer() {
        waitFor(rule, "Welcome back")
        tap(rule, "Or paste the link under the code")
        val code = server.handoffCode(server.account(ChiefAtHand.EMAIL))
        type(rule, "chief://auth/handoff?code=…", "chief://auth/handoff?code=$code&server=${server.secureOrigin}")
        tap(rule, "Continue")
        waitFor(rule, "Sign in to another Chief server?")
        tap(rule, "Switch to 127.0.0.1")
        waitFor(rule, "You're in, Ada.")
    }

    /** SH7: a link opened from elsewhere always asks; a code used already is refused on screen. */
    @Test fun aUsedCodeFromALinkIsRefused() {
        waitFor(rule, "Welcome back")
        open(rule, "chief://auth/handoff?code=usedalready&server=${server.secureOrigin}")
        waitFor(rule, "Sign in with a code from your Mac?")
        tap(rule, "Switch to 127.0.0.1")
        waitFor(rule, "That code was used or has expired.")
    }
}
