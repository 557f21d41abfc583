package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A fresh account's Manage home offers "Set Chief up", and its first step opens Connections. */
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
}
