/*
 * Signs in, then opens each place in turn and checks that it shows its empty-state text and no
 * error text. Agents and Connections are rows inside Manage, so after each of them a back returns
 * to Manage before the next tap.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.back
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every door, and the Agents and Connections rows of Manage, open their places; Back comes home. */
@RunWith(RobolectricTestRunner::class)
class DoorsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    private fun opens(tap: String, shows: String) {
        tap(rule, tap)
        waitFor(rule, shows)
        // Matching on the unmerged tree and on a substring finds the error text inside any node,
        // and the failure message names the tap that led there.
        assertTrue("$tap went wrong", rule.onAllNodes(hasText("Something went wrong", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun everyDoorOpensItsPlace() {
        ChiefAtHand.signIn(rule)
        opens("Back to conversations", "No conversations yet")
        opens("Waiting", "Nothing waits on you.")
        opens("Working", "Nothing is under way in your spaces.")
        opens("Manage", "What Chief can reach")
        opens("Agents", "No agents yet")
        back(rule)
        opens("Connections", "No connections yet")
        back(rule)
        // Ends on the Conversations door, after Manage's rows.
        opens("Conversations", "No conversations yet")
    }
}
