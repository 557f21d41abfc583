/*
 * Checks reading and sending in a conversation under Robolectric. The tests open at the newest
 * message and page back through older ones, render a quoted reply whose quoted text begins with an
 * ideographic space, and send a message that gets an answer. Messages are seeded through the stubs
 * helpers before signIn.
 */
package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chiefConversation
import stubs.postMessage

/** A conversation opens, reads and sends, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** Swipes the messages down, as a finger reading back, until [text] shows. */
    private fun scrollUpTo(text: String) {
        // Each poll swipes the first scrollable list down once and then looks for the text, for up
        // to 20 seconds.
        rule.waitUntil(20_000) {
            rule.onAllNodes(hasScrollToIndexAction())[0].performTouchInput { swipeDown() }
            rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun opensAtTheNewestAndLoadsEarlierMessages() {
        val ada = server.account(ChiefAtHand.EMAIL)
        // toString gives the JSON string with its quotes, and trimming them leaves the id.
        val chief = chiefConversation(ada)["id"].toString().trim('"')
        // With 105 messages, not all show at first: the view opens at "Note 104", and "Load
        // earlier" appears at the top.
        repeat(105) { postMessage(server, ada, chief, "Note $it") }
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Note 104")
        scrollUpTo("Load earlier")
        tap(rule, "Load earlier")
        scrollUpTo("Note 0")
    }

    /** A reply quoting words that begin with a wide space, as Japanese text often does, reads like any other. */
    @Test fun readsAReplyQuotingWordsThatBeginWithAWideSpace() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"].toString().trim('"')
        // U+3000 is the ideographic (full-width) space that begins the quoted words.
        val asked = postMessage(server, ada, chief, "\u3000お元気ですか")
        stubs.post(server, chief, buildJsonObject {
            put("role", "user"); put("author_id", ada.id); put("author_name", ada.name); put("text", "Yes, thanks"); put("revision", 1)
            // reply_preview repeats the quoted author and words, so the reply shows its quote.
            put("reply_to", asked); put("reply_preview", buildJsonObject { put("author", ada.name); put("text", "\u3000お元気ですか") })
        })
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Yes, thanks")
    }

    @Test fun sendsToChiefAndChiefAnswers() {
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        type(rule, "Your message", "Hello Chief")
        tap(rule, "Send")
        // The expected answer is the sent words after "Noted: ".
        waitFor(rule, "Noted: Hello Chief")
    }
}
