/*
 * Checks Chief's questions under Robolectric. The server seeds a question, the header's bell opens
 * what needs the user, and the test either answers from the composer or dismisses. It then waits
 * until the account's question list is empty and the bell or the Dismiss button has gone from the
 * screen.
 */
package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chiefAsks
import stubs.chiefConversation
import stubs.messagesOf

/** Chief's questions in a conversation. */
@RunWith(RobolectricTestRunner::class)
class QuestionsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** The header's bell: what needs me here. */
    private fun needsMe() {
        // Waits for the bell before clicking, since it appears only once a question is pending.
        // Substring matching lets its description carry more words.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("What needs you", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("What needs you", substring = true) and hasClickAction())[0].performClick()
        rule.waitForIdle()
    }

    /** A question answered from the composer; one asked later, dismissed; neither waits any more. */
    @Test fun answersOneAndDismissesAnother() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        chiefAsks(server, ada, chief, "Which colour for the cover?")
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Which colour for the cover?")
        needsMe()
        tap(rule, "Answer")
        type(rule, "Your message", "Blue")
        tap(rule, "Send")
        // Requires both the server's question list and the bell to clear, so the answer counts on
        // both sides.
        rule.waitUntil(10_000) { ada.list("questions").isEmpty() && rule.onAllNodes(hasContentDescription("What needs you", substring = true)).fetchSemanticsNodes().isEmpty() }
        assertEquals("Blue", messagesOf(server, chief).last()["text"]!!.jsonPrimitive.content)
        // The second question arrives while the app is already running, not at sign-in.
        chiefAsks(server, ada, chief, "Shall I print it?")
        waitFor(rule, "Shall I print it?")
        needsMe()
        tap(rule, "Dismiss")
        rule.waitUntil(10_000) { ada.list("questions").isEmpty() && rule.onAllNodes(hasText("Dismiss")).fetchSemanticsNodes().isEmpty() }
    }
}
