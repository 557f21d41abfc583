/*
 * Opens the conversation header's panels under Robolectric against a seeded server: People, then
 * Chapters & working memory, then Find. The steps run in that order, and ChiefAtHand.back closes
 * People before the More menu is opened again.
 */
package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chiefConversation
import stubs.postMessage

/** The conversation's panels from its header: people, chapters, find. */
@RunWith(RobolectricTestRunner::class)
class PanelsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** People shows me alone; the chapters list the 60 messages in two, the working memory its one compaction, and the
     *  first chapter opens at its start; find goes to the one match. */
    @Test fun peopleChaptersAndFind() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        // Posts 60 messages named "Note 0" to "Note 59"; "Note 59" is the newest.
        repeat(60) { postMessage(server, ada, chief, "Note $it") }
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Note 59")
        tap(rule, "More")
        tap(rule, "People")
        waitFor(rule, "No agents")
        ChiefAtHand.back(rule)
        tap(rule, "More")
        tap(rule, "Chapters & working memory")
        waitFor(rule, "1 observed compaction condensed Chief's active context. Your transcript is preserved.")
        waitFor(rule, "50 original messages")
        // The first chapter holds 50 of the 60 messages, leaving 10 for the second. Opening it
        // must bring "Note 0" into view.
        rule.onAllNodes(hasText("50 original messages", substring = true) and hasClickAction())[0].performClick()
        waitFor(rule, "Note 0")
        tap(rule, "Find in this conversation")
        type(rule, "Find in this conversation", "Note 7")
        // "Note 7" matches one message only, because no "Note 70" to "Note 79" exist, so the count
        // reads "1 of 1".
        waitFor(rule, "1 of 1")
        // The unmerged tree lets the selected row be matched by the text of a descendant.
        rule.waitUntil(10_000) { rule.onAllNodes(isSelected() and hasAnyDescendant(hasText("Note 7")), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
