package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.settingsOf

/** A fresh account's Manage home offers "Set Chief up", and its first step opens Connections; the tips Manage offers
 *  stay off once the person says so. */
@RunWith(RobolectricTestRunner::class)
class SetUpTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    @Test fun aFreshAccountIsOfferedTheSetUpSteps() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        waitFor(rule, "Set Chief up")
        waitFor(rule, "OR STEP BY STEP")
        tap(rule, "Add a connection ›")
        waitFor(rule, "No connections yet")
    }

    /** A cap made on the Caps page offers a tip; "Don't show these tips" is kept on the account, so after the next
     *  sign-in another cap offers none. */
    @Test fun hiddenTipsStayHiddenAfterTheNextSignIn() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, "Add a cap ›")
        makeCap("Let people book 30 minutes with me")
        tap(rule, "Don't show these tips")
        rule.waitUntil(10_000) { settingsOf(server.account(ChiefAtHand.EMAIL))["manageTips"] == JsonPrimitive(false) }
        tap(rule, "Account, Ada")
        tap(rule, "Sign out")
        waitFor(rule, "Welcome back")
        type(rule, "Email", ChiefAtHand.EMAIL)
        tap(rule, "Use an existing password")
        type(rule, "Password", ChiefAtHand.PASSWORD)
        tap(rule, "Sign in")
        tap(rule, "Manage")
        tap(rule, "Sharing")
        tap(rule, "Add a cap")
        makeCap("Answer questions about my work")
        assertTrue(rule.onAllNodesWithText("Don't show these tips").fetchSemanticsNodes().isEmpty())
    }

    /** Has Chief write the cap asked for, makes it, and comes back to the list of caps. */
    private fun makeCap(asked: String) {
        type(rule, "What should it let someone do?", asked)
        tap(rule, "↵ Chief writes it")
        tap(rule, "Create the cap")
        tap(rule, "← Back")
        waitFor(rule, "MADE BY YOU")
    }
}
