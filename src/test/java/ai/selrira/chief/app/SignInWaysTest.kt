package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.thread.fill
import ai.selrira.chief.thread.press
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
import org.junit.Assert.assertTrue
import stubs.joinToken
import stubs.madeSpace
import stubs.spacesState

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

    /** SH7: the link under a computer's code, pasted on the sign-in screen, signs in once the person allows the
     *  switch to its (https) server. The paste dialog's text field never lets the app fall idle here, so it is filled
     *  and answered at once (thread's Finger.kt). */
    @Test fun signsInWithALinkPastedFromAComputer() {
        waitFor(rule, "Welcome back")
        val code = server.handoffCode(server.account(ChiefAtHand.EMAIL))
        press("Sign in with a code from your Mac")
        fill("chief://auth/handoff?code=…", "chief://auth/handoff?code=$code&server=${server.secureOrigin}")
        press("Continue")
        tap(rule, "Switch to " + server.secureOrigin.removePrefix("https://"))
        waitFor(rule, "You're in, Ada.")
    }

    /** SH7: a computer's sign-in link opened on the phone always asks first; this one names another (https) server.
     *  SH17: then a join link (an App Link) of that server puts Ada in the space and opens its discussion. */
    @Test fun signsInWithALinkFromAComputerThenJoinsBySpaceLink() {
        waitFor(rule, "Welcome back")
        val ada = server.account(ChiefAtHand.EMAIL)
        val code = server.handoffCode(ada)
        open(rule, "chief://auth/handoff?code=$code&server=${server.secureOrigin}")
        waitFor(rule, "Sign in with a code from your Mac?")
        tap(rule, "Switch to " + server.secureOrigin.removePrefix("https://"))
        waitFor(rule, "You're in, Ada.")
        tap(rule, "Open chat")
        val space = madeSpace(server, server.account("grace@example.com"), "Garden club")
        open(rule, "${server.secureOrigin}/join/${joinToken(server, ada, space)}")
        waitFor(rule, "Garden club")
        assertTrue(ada.id in spacesState(server).spaces.first { it.id == space }.members)
    }
}
