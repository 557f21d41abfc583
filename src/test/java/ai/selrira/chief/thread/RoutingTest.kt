package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ToolCall
import stubs.chiefAsksWhom
import stubs.messagesOf
import stubs.postMessage

/** Whose Chief a message in a shared conversation goes to. */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** The names of the people whose Chiefs the one message of [conversation] goes to, on the server. */
    private fun routedTo(conversation: String) = (messagesOf(server, conversation).single()["chief_routing"] as JsonObject)["recipients"]
        .let { it as kotlinx.serialization.json.JsonArray }.map { (it as JsonObject)["name"]!!.jsonPrimitive.content }

    /** Chief can't tell whose Chief Ada's message is for: she picks Grace's; then, from the message's actions,
     *  corrects it to her own Chief instead. Each choice is kept on the server and the caption follows it. */
    @Test fun choosesAndCorrectsWhoseChiefAMessageGoesTo() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val grace = server.account("grace@example.com")
        server.tools.getValue("chief_conversation_with")(ToolCall(server, ada, "their-phone", buildJsonObject { put("userId", grace.id) }, null))
        val conversation = ada.list("conversations").first { it["kind"]!!.jsonPrimitive.content == "shared" }["id"]!!.jsonPrimitive.content
        chiefAsksWhom(server, conversation, postMessage(server, ada, conversation, "Can someone book the hall?"))
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        tap(rule, "Back to conversations")
        tap(rule, "People & agents, Expand")
        tap(rule, "Grace")
        tap(rule, "Ask Grace’s Chief")
        waitFor(rule, "To Grace's Chief")
        assertEquals(listOf("Grace"), routedTo(conversation))
        rule.onAllNodes(hasText("Can someone book the hall?", substring = true) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        tap(rule, "Ask a Chief…")
        tap(rule, "Grace's Chief")
        tap(rule, "My Chief")
        tap(rule, "Ask selected")
        rule.waitUntil(10_000) { routedTo(conversation) == listOf("Ada") }
        waitFor(rule, "To Ada's Chief")
    }
}
