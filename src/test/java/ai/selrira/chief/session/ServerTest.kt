/*
 * Drives the app under Robolectric through choosing another server and signing out, each against a
 * test server from ChiefAtHand. Every step finds controls and checks results only by the text on
 * screen, so these tests depend on the app's exact wording. Each test starts from the Welcome back
 * screen for the class's own server.
 */
package ai.selrira.chief.session

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Changing the server and testing it; signing out. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    @Test fun movesToAnotherServerThatAnswers() {
        // use closes the second server once the block ends.
        ChiefAtHand.server().use { other ->
            waitFor(rule, "Welcome back")
            tap(rule, "Another server? Choose it")
            type(rule, "Server", other.origin)
            tap(rule, "Check and save")
            waitFor(rule, "Reached ${other.origin.removePrefix("http://")}.")
            ChiefAtHand.back(rule)
            waitFor(rule, "Sign in to ${other.origin.removePrefix("http://")}")
        }
    }

    @Test fun aServerThatAnswersNothingIsRefusedAndKept() {
        // Started and then closed at once, so nothing answers at its origin.
        val gone = ChiefAtHand.server().apply { close() }.origin
        waitFor(rule, "Welcome back")
        tap(rule, "Another server? Choose it")
        type(rule, "Server", gone)
        tap(rule, "Check and save")
        waitFor(rule, "Chief couldn't reach 127.0.0.1.")
        ChiefAtHand.back(rule)
        // The refused server was not kept: sign-in still names the first server.
        waitFor(rule, "Sign in to ${server.origin.removePrefix("http://")}")
    }

    @Test fun signsOutFromTheAccountMenu() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Account, Ada")
        tap(rule, "Sign out")
        waitFor(rule, "Welcome back")
        waitFor(rule, "Sign in to 127.0.0.1:")
    }
}
