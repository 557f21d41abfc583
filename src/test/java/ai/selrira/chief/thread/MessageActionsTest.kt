package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.ChiefAppModel
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.serialization.json.jsonPrimitive
import android.content.ClipboardManager
import ai.selrira.chief.ChiefAtHand.type
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chiefConversation
import stubs.messagesOf
import stubs.postMessage

/** What a person does to one message: react, edit, withdraw, copy, reply. */
@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** A long press on the message that says [text]: its actions sheet. */
    private fun hold(text: String) {
        rule.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        rule.waitForIdle()
    }

    /** A thumbs-up on my message shows under it; an edit changes its words; withdrawing takes it away. */
    @Test fun reactsEditsAndWithdraws() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        postMessage(server, ada, chief, "Hello Chief")
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Hello Chief")
        hold("Hello Chief")
        tap(rule, "Add Thumbs up reaction")
        waitFor(rule, "👍 1, You")
        hold("Hello Chief")
        press("Edit")
        fill("Message", "Hello again")
        press("Save edit")
        waitFor(rule, "Hello again")
        assertEquals(2, messagesOf(server, chief).single()["revision"]!!.jsonPrimitive.content.toInt())
        hold("Hello again")
        tap(rule, "Withdraw")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Hello again", substring = true)).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, messagesOf(server, chief).size)
    }

    /** Select text on a message that takes no quoted reply (the chat paused, as when the app is put away) starts
     *  selecting its words there: while selecting, a long press no longer opens its actions. */
    @Test fun selectsTheWordsOfAMessageWithoutQuotedReplies() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        stubs.post(server, chief, mapOf("role" to JsonPrimitive("assistant"), "agent" to JsonPrimitive("Chief"), "text" to JsonPrimitive("Gate 12 at 9:40"), "revision" to JsonPrimitive(1)))
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Gate 12 at 9:40")
        rule.runOnUiThread { ViewModelProvider(rule.activity)[ChiefAppModel::class.java].chat.pause() }
        hold("Gate 12 at 9:40")
        tap(rule, "Select text")
        rule.waitUntil(5_000) {
            SemanticsActions.OnLongClick !in rule.onAllNodes(hasText("Gate 12 at 9:40", substring = true) and hasClickAction()).fetchSemanticsNodes()[0].config
        }
    }

    /** Send as follow-up sends the edited words as a new message, and the sent one stays as it was. */
    @Test fun sendsAnEditAsAFollowUp() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        postMessage(server, ada, chief, "Hello Chief")
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Hello Chief")
        hold("Hello Chief")
        press("Edit")
        fill("Message", "Hello again")
        press("Send as follow-up")
        rule.waitUntil(10_000) { messagesOf(server, chief).any { it["text"]?.jsonPrimitive?.content == "Hello again" } }
        val first = messagesOf(server, chief).first()
        assertEquals("Hello Chief", first["text"]!!.jsonPrimitive.content)
        assertEquals(1, first["revision"]!!.jsonPrimitive.content.toInt())
    }

    /** Copy text puts Chief's words on the clipboard, Copy link the message's link; Reply sends my answer
     *  as a reply to that message. */
    @Test fun copiesAndReplies() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val asked = stubs.post(server, chief, mapOf("role" to JsonPrimitive("assistant"), "agent" to JsonPrimitive("Chief"), "text" to JsonPrimitive("Pick a date"), "revision" to JsonPrimitive(1)))
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Pick a date")
        hold("Pick a date")
        tap(rule, "Copy text")
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("Pick a date", clipboard.primaryClip!!.getItemAt(0).text.toString())
        hold("Pick a date")
        tap(rule, "Copy link")
        assertEquals("chief://chat?conversation=$chief&message=${asked["id"]!!.jsonPrimitive.content}", clipboard.primaryClip!!.getItemAt(0).text.toString())
        hold("Pick a date")
        tap(rule, "Reply")
        type(rule, "Your message", "Friday")
        tap(rule, "Send")
        rule.waitUntil(10_000) { messagesOf(server, chief).any { it["text"]?.jsonPrimitive?.content == "Friday" } }
        val reply = messagesOf(server, chief).first { it["text"]!!.jsonPrimitive.content == "Friday" }
        assertEquals(asked["id"], reply["reply_to"])
    }

    /** A message one of Ada's sessions wrote shows where its replies go; from its details she stops routing replies there. */
    @Test fun stopsRoutingRepliesToASession() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val id = stubs.sessionWrites(server, ada, chief, "laptop:work:build", "The build passed")
        ChiefAtHand.signIn(rule)
        waitFor(rule, "The build passed")
        hold("The build passed")
        tap(rule, "Message details")
        waitFor(rule, "Replies go to laptop:work:build")
        tap(rule, "Stop routing replies")
        rule.waitUntil(10_000) {
            (messagesOf(server, chief).single { it["id"]!!.jsonPrimitive.content == id }["communication"] as kotlinx.serialization.json.JsonObject)["routingStopped"] == JsonPrimitive(true)
        }
    }

    /** A message Ada sends to one of her sessions gets its receipt: it reads delivered, and its details name the exact session. */
    @Test fun aMessageToASessionShowsItsReceipt() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val session = stubs.sessionRuns(ada, stubs.computerSignsIn(ada, "Ada's laptop", listOf("claude")), "/home/ada/atlas", "Fix the login")
        ChiefAtHand.signIn(rule)
        tap(rule, "Chief")
        tap(rule, "Advanced connections")
        tap(rule, "Select sessions")
        tap(rule, "Fix the loginAda's laptop")
        tap(rule, "Done")
        type(rule, "Message the selected sessions…", "Run the tests, please")
        tap(rule, "Send")
        waitFor(rule, "Delivered")
        hold("Run the tests, please")
        tap(rule, "Message details")
        waitFor(rule, "Exact recipient: $session")
    }
}
