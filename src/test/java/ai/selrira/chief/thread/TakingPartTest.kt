package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.ChiefAppModel
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Account
import stubs.ToolCall

/** How Ada's Chief takes part in a conversation, what she shares or asks for there, the agent behind a chat, a
 *  branch from her own message, and drafts she left elsewhere. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class TakingPartTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val grace by lazy { server.account("grace@example.com") }

    /** What [who]'s own app would ask the server. */
    private fun Account.asks(tool: String, vararg args: Pair<String, String>): JsonObject =
        server.tools.getValue(tool)(ToolCall(server, this, "their-phone", JsonObject(args.associate { it.first to JsonPrimitive(it.second) }), null)) as JsonObject
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content
    private fun hasRole(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)

    /** Grace writes to Ada; Ada signs in and opens their conversation from the list. */
    private fun openGraces(): String {
        val id = grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?").text("conversationId")!!
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Grace, new")
        waitFor(rule, "Lunch on Friday?")
        return id
    }

    /** Ada has her Chief listen in her chat with Grace; Off waits out its undo, and Undo keeps it listening;
     *  where it answers from: she has it follow along here. */
    @Test fun choosesHowHerChiefTakesPart() {
        val id = openGraces()
        tap(rule, "More")
        tap(rule, "Your Chief here")
        tap(rule, "Listening")
        rule.waitUntil(10_000) { ada.list("participation").any { it.text("conversationId") == id && it.text("mode") == "listening" } }
        tap(rule, "More")
        tap(rule, "People")
        tap(rule, "Settings")
        tap(rule, "Your Chief here")
        tap(rule, "Off")
        tap(rule, "Undo")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals("listening", ada.list("participation").single().text("mode"))
        tap(rule, "Your Chief here")
        tap(rule, "Where it answers from")
        waitFor(rule, "Follow along")
        rule.onAllNodes(isToggleable())[0].performClick()
        tap(rule, "Save")
        rule.waitUntil(10_000) { ada.list("assistantSettings").any { it.text("scope") == id && it.text("follow") == "true" } }
    }

    /** Ada shares her mail memory into her chat with Grace, then asks Grace for access to hers. */
    @Test fun sharesMemoryAndAsksForAccess() {
        stubs.readOriginal(ada, "mail", "Flight to Lisbon", "Booked for May 3")
        val id = openGraces()
        // The sheet shares into this conversation once her conversations are read, a moment after the list shows.
        rule.waitUntil(10_000) { ViewModelProvider(rule.activity)[ChiefAppModel::class.java].chat.row(id) != null }
        tap(rule, "More")
        tap(rule, "Share memory")
        tap(rule, "mail")
        tap(rule, "Share")
        waitFor(rule, "Shared in the conversation. Whoever is in it can ask.")
        val grant = ada.list("memoryGrants").single()
        assertEquals("Memory for Grace" to "cap_$id", grant.text("label") to (grant["to"] as JsonObject).text("conversationId"))
        tap(rule, "Done")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Shared in the conversation", substring = true)).fetchSemanticsNodes().isEmpty() }
        tap(rule, "More")
        tap(rule, "Request access")
        type(rule, "What you'd like access to, and why", "Your calendar, to plan Friday")
        tap(rule, "Send")
        waitFor(rule, "Asked. Grace sees it as a card and decides what to share.")
        assertEquals("Your calendar, to plan Friday", grace.list("capRequests").single().text("what"))
        // Grace holds what Ada shared, and has both as cards in their conversation.
        assertEquals(listOf("Memory for Grace"), grace.list("grantedCaps").map { it.text("label") })
        assertEquals(listOf("Ada shared “Memory for Grace” with you", "Ada asks for Your calendar, to plan Friday"), grace.list("cards").map { it.text("title") })
    }

    /** Ada's agent "Digest", with its chat (where she said [said]); signs her in and opens that chat from the list. */
    private fun openAgentChat(said: String? = null): Pair<JsonObject, String> {
        val agent = stubs.addAgent(ada, "Digest", "Sums up my mail")
        val chat = (ada.asks("chief_agent_conversation", "agent" to agent.text("slug")!!)["conversation"] as JsonObject).text("id")!!
        said?.let { stubs.postMessage(server, ada, chat, it) }
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "People & agents, Expand")
        tap(rule, "digest")
        waitFor(rule, "Info")
        return agent to chat
    }

    /** Ada pauses the agent behind its chat (its messages wait), resumes it, and wakes it from the menu. */
    @Test fun pausesResumesAndWakesTheAgentOfAChat() {
        val (agent, _) = openAgentChat()
        // The header's Pause is an icon alone, just before Info.
        rule.onAllNodes(hasRole(Role.Button) and SemanticsMatcher("no words") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        })[0].performClick()
        rule.waitUntil(10_000) { ada.list("agents").single().text("status") == "paused" }
        waitFor(rule, "Paused — messages wait")
        tap(rule, "Unpause")
        rule.waitUntil(10_000) { ada.list("agents").single().text("status") == "active" }
        tap(rule, "More")
        tap(rule, "Wake @digest")
        rule.waitUntil(10_000) { ada.list("runs").any { it.text("agentId") == agent.text("id") } }
        tap(rule, "Info")
        waitFor(rule, "Sums up my mail")
    }

    /** In her agent's chat, what Ada writes is answered by the agent, not by Chief. */
    @Test fun theAgentAnswersInItsChat() {
        val (_, chat) = openAgentChat()
        type(rule, "Your message", "Sum up today's mail")
        tap(rule, "Send")
        waitFor(rule, "Noted: Sum up today's mail")
        assertEquals("Digest", stubs.messagesOf(server, chat).last().text("agent"))
    }

    /** From her own message in her agent's chat, Ada continues privately: a new conversation opens with her words to send. */
    @Test fun continuesPrivatelyFromHerMessage() {
        val (_, chat) = openAgentChat("Sum up Tuesday's mail")
        waitFor(rule, "Sum up Tuesday's mail")
        rule.onAllNodes(hasText("Sum up Tuesday's mail", substring = true) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        tap(rule, "Continue privately from here")
        waitFor(rule, "From digest")
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("Sum up Tuesday's mail")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ada.list("conversations").any { it.text("title") == "From digest" && it.text("id") != chat })
    }

    /** A draft Ada left unsent in her browser comes back from Recover drafts, read by the app's draft engine
     *  from the Yjs update her browser's engine made; she discards it, undoes that, and restores it into the composer. */
    @Test fun recoversADraftLeftElsewhere() = ScriptPage().use { page ->
        val chief = stubs.chiefConversation(ada).text("id")!!
        val generation = UUID.randomUUID().toString()
        stubs.draftElsewhere(ada, chief, generation, ScriptPage().use { browser -> browser.draft(generation, "Remind me to call the bank") })
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        tap(rule, "More")
        tap(rule, "Recover drafts")
        rule.waitUntil(10_000) { page.serve(rule); rule.onAllNodes(hasText("Discard")).fetchSemanticsNodes().isNotEmpty() }
        tap(rule, "Discard")
        waitFor(rule, "Discarded: Remind me to call the bank")
        tap(rule, "Undo")
        tap(rule, "Restore")
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("Remind me to call the bank")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Drafts for Chief")).fetchSemanticsNodes().isEmpty() }
    }

    /** A branch the draft engine cannot read is not offered, and Ada hears that her draft stays on this device. */
    @Test fun aDraftTheEngineCannotReadIsNotOffered() = ScriptPage().use { page ->
        stubs.draftElsewhere(ada, stubs.chiefConversation(ada).text("id")!!, UUID.randomUUID().toString(), "!!")
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        tap(rule, "More")
        tap(rule, "Recover drafts")
        val needs = hasContentDescription("What needs you: Waiting on you · 2", substring = true)
        rule.waitUntil(10_000) { page.serve(rule); rule.onAllNodes(needs).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(needs).performClick()
        waitFor(rule, "Your draft is kept on this device")
        waitFor(rule, "No other drafts of this conversation were found.")
    }
}
