package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ToolCall
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import stubs.chiefConversation
import stubs.computerSignsIn
import stubs.messagesOf
import stubs.sessionRuns

/** Sends that reach more than Chief: a person mentioned by name, the same words to several sessions at once; and a
 *  send stopped while it is still on its way. */
@RunWith(RobolectricTestRunner::class)
class SendingTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val grace by lazy { server.account("grace@example.com") }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content

    /** In her chat with Grace, Ada types "@Gr" and picks Grace from the suggestions: the typed word becomes the
     *  mention, and the sent message keeps both its words and whom it mentions. */
    @Test fun aMentionPickedWhileTypingStaysOnTheMessage() {
        val call = ToolCall(server, grace, "their-phone", JsonObject(mapOf("userId" to JsonPrimitive(ada.id), "text" to JsonPrimitive("Lunch on Friday?"))), null)
        val id = (server.tools.getValue("chief_conversation_with")(call) as JsonObject).text("conversationId")!!
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Grace, new")
        type(rule, "Message Grace", "@Gr")
        tap(rule, "Grace", 2)
        waitFor(rule, "Remove mention of Grace")
        tap(rule, "Send")
        rule.waitUntil(10_000) { messagesOf(server, id).any { it.text("author_id") == ada.id } }
        val sent = messagesOf(server, id).single { it.text("author_id") == ada.id }
        assertEquals("@Grace", sent.text("text")?.trim())
        assertEquals(grace.id, sent["mentions"]!!.jsonArray.single().jsonObject.text("userId"))
    }

    /** Ada picks two sessions her laptop runs and sends them the same words: one message to each, each to its session. */
    @Test fun theSameWordsGoToEachSelectedSession() {
        val laptop = computerSignsIn(ada, "Ada's laptop", listOf("claude"))
        val sessions = listOf(sessionRuns(ada, laptop, "/home/ada/atlas", "Fix the login"), sessionRuns(ada, laptop, "/home/ada/notes", "Tidy the notes"))
        ChiefAtHand.signIn(rule)
        tap(rule, "Chief")
        tap(rule, "Advanced connections")
        tap(rule, "Select sessions")
        tap(rule, "Fix the loginAda's laptop")
        tap(rule, "Tidy the notesAda's laptop")
        tap(rule, "Done")
        type(rule, "Message the selected sessions…", "Run the tests, please")
        tap(rule, "Send")
        val chief = chiefConversation(ada).text("id")!!
        rule.waitUntil(10_000) { messagesOf(server, chief).size == 2 }
        assertEquals(sessions.toSet(), messagesOf(server, chief).map { it.text("to") }.toSet())
        assertEquals(setOf("Run the tests, please"), messagesOf(server, chief).map { it.text("text") }.toSet())
        // The two messages stand in for the send once shown: it is not shown a third time as still on its way.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Run the tests, please"), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
    }

    /** While a send is still on its way (the server has not answered it yet), Ada stops it: the server closes it, the
     *  app keeps her words as unsent, and the send arriving after is refused, so nothing is posted. */
    @Test fun aSendStillOnItsWayIsStopped() {
        val answered = CountDownLatch(1)
        val send = server.tools.getValue("chief_message_send")
        server.tools["chief_message_send"] = { call -> answered.await(10, TimeUnit.SECONDS); send(call) }
        ChiefAtHand.signIn(rule)
        type(rule, "Message Chief privately", "Water the roses")
        tap(rule, "Send")
        tap(rule, "Stop send")
        waitFor(rule, "Sending stopped. Your original is saved here.")
        answered.countDown()
        rule.waitUntil(10_000) { ada.list("stoppedSends").isNotEmpty() }
        ChiefAtHand.wait(rule, 1000)
        assertEquals(emptyList<JsonObject>(), messagesOf(server, chiefConversation(ada).text("id")!!).filter { it.text("text") == "Water the roses" })
    }
}
