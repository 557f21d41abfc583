package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.thread.fill
import ai.selrira.chief.thread.press
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.junit.Assert.assertTrue
import stubs.joinToken
import stubs.madeSpace
import stubs.spacesState

/** The other ways in (Google, a computer's sign-in link), and the first run after them. */
@RunWith(RobolectricTestRunner::class)
class SignInWaysTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** Google in a Custom Tab and the return link; the first run then offers to connect Google, and after "Not now"
     *  greets. */
    @Test fun continuesWithGoogleThroughTheBrowser() {
        throughGoogle(rule)
        waitFor(rule, "Welcome to Chief")
        tap(rule, "Not now")
        waitFor(rule, "You're in, Google.")
    }

    /** The link under a computer's code, pasted on the sign-in screen, signs in once the person allows the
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

    /** A computer's sign-in link opened on the phone always asks first; this one names another (https) server.
     *  Then a join link (an App Link) of that server puts Ada in the space and opens its discussion. */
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
