package ai.selrira.chief.chat

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.signIn
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import ai.selrira.chief.app.open
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ask
import stubs.chiefConversation
import stubs.commandUse
import stubs.draftToSend
import stubs.fileCard
import stubs.madeCap
import stubs.messagesOf

/** The Waiting door and Activity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WaitingAndActivityTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    private val ada get() = server.account(ChiefAtHand.EMAIL)

    /** Signs in and leaves the Chief chat the first run opens for the shell's doors. */
    private fun toDoors() {
        signIn(rule)
        waitFor(rule, "Back to conversations")
        tap(rule, "Back to conversations")
    }

    /** What an agent asks waits in the Waiting door; answering it moves it to Answered today and into
     *  the approval history. */
    @Test fun anAgentsQuestionWaitsUntilAnswered() {
        toDoors()
        ask(server, ada, "Builder", "May I run the tests on your laptop?", listOf("Allow", "Deny"))
        tap(rule, "Waiting")
        waitFor(rule, "May I run the tests on your laptop?")
        tap(rule, "Allow")
        waitFor(rule, "Answered today · 1".uppercase())
        waitFor(rule, "Allow · now")
        assertEquals(JsonPrimitive("Allow"), ada.list("asks").single()["answer"])
        tap(rule, "Approval history")
        waitFor(rule, "Allow · Answered")
    }

    /** What an agent asks moves the Waiting tab's count while the app runs, as a draft does. */
    @Test fun anAgentsQuestionIsCountedOnTheWaitingTab() {
        toDoors()
        ask(server, ada, "Builder", "May I clean the build folder?", listOf("Allow", "Deny"))
        waitFor(rule, "Waiting, 1 waiting")
    }

    /** A card Chief filed waits in Waiting as the tab counts it, and is answered there with one of its options. */
    @Test fun aCardChiefFiledIsAnsweredFromWaiting() {
        toDoors()
        fileCard(server, ada, (chiefConversation(ada)["id"] as JsonPrimitive).content, "Book the Lisbon flights?", listOf("Book them", "Wait a week"))
        waitFor(rule, "Waiting, 1 waiting")
        tap(rule, "Waiting")
        tap(rule, "Book them")
        rule.waitUntil(10_000) { ada.list("cards").single()["answer"] == JsonPrimitive("Book them") }
    }

    /** Grace asks that her Chief may ask Ada's: the ask waits whole in Ada's Waiting, is allowed there, and the approval
     *  history lists it under the access handled. */
    @Test fun anAskToAskHerChiefIsAllowedFromWaiting() {
        val grace = server.account("grace@example.com")
        toDoors()
        server.tools.getValue("chief_access_ask_same")(stubs.ToolCall(server, grace, "their-phone", buildJsonObject { put("personId", ada.id) }, null))
        tap(rule, "Waiting")
        waitFor(rule, "Grace's Chief asks to ask your Chief")
        tap(rule, "Allow")
        waitFor(rule, "Answered today · 1".uppercase())
        tap(rule, "Approval history")
        waitFor(rule, "Access handled")
        waitFor(rule, "Grace's Chief asks to ask your Chief")
    }

    /** A draft Chief cleared on its own is listed under what Chief cleared, and Bring back puts it back in Waiting. */
    @Test fun whatChiefClearedIsBroughtBack() {
        toDoors()
        draftToSend(server, ada, "Writer", "Thanks for the notes", server.account("grace@example.com"))
        stubs.chiefClears(server, ada, "Thanks for the notes", "Grace was thanked already")
        tap(rule, "Waiting")
        tap(rule, "Show")
        waitFor(rule, "Chief · Grace was thanked already")
        tap(rule, "Bring back")
        waitFor(rule, "1 draft to send")
        assertEquals(JsonPrimitive("waiting"), ada.list("cards").single()["state"])
    }

    /** Drafts an agent wrote wait folded in Waiting and are reviewed one by one: one sent (Grace gets it), one skipped. */
    @Test fun draftsAreReviewedOneByOne() {
        val grace = server.account("grace@example.com")
        toDoors()
        draftToSend(server, ada, "Writer", "Thanks for the notes, Grace", grace)
        draftToSend(server, ada, "Writer", "See you on Monday", grace)
        tap(rule, "Waiting")
        tap(rule, "2 drafts to send")
        tap(rule, "Review morning queue")
        waitFor(rule, "Draft · Writer. Thanks for the notes, Grace")
        tap(rule, "Send")
        tap(rule, "Next")
        waitFor(rule, "See you on Monday")
        tap(rule, "Skip")
        waitFor(rule, "That's all of them")
        assertEquals(listOf(JsonPrimitive("Thanks for the notes, Grace")), grace.list("conversations").flatMap { messagesOf(server, (it["id"] as JsonPrimitive).content) }.map { it["text"] })
    }

    /** A draft that arrives while Waiting is open shows there without leaving it. */
    @Test fun aDraftShowsWhileWaitingIsOpen() {
        toDoors()
        tap(rule, "Waiting")
        waitFor(rule, "Questions and requests that need you show here.")
        ChiefAtHand.wait(rule, 1000)
        draftToSend(server, ada, "Writer", "See you at noon", server.account("grace@example.com"))
        waitFor(rule, "1 draft to send")
    }

    /** Writer's draft to Grace, opened in its review and given new words, not yet sent. */
    private fun editADraftInReview() {
        toDoors()
        draftToSend(server, ada, "Writer", "Thanks for the notes", server.account("grace@example.com"))
        tap(rule, "Waiting")
        tap(rule, "1 draft to send")
        tap(rule, "Review morning queue")
        tap(rule, "Edit")
        ChiefAtHand.type(rule, "What the draft says", "Thanks for the notes, Grace")
    }

    /** A draft edited in its review keeps the new words as the draft's, and still waits to be sent. */
    @Test fun anEditedDraftKeepsItsNewWords() {
        editADraftInReview()
        tap(rule, "Send")
        waitFor(rule, "Draft changed")
        val card = ada.list("cards").single()
        assertEquals(listOf(JsonPrimitive("waiting"), JsonPrimitive("Thanks for the notes, Grace")), listOf(card["state"], (card["draft"] as kotlinx.serialization.json.JsonObject)["body"]))
    }

    /** A draft already sent takes no edit: its edit's Send is refused, and the draft keeps the words Grace got. */
    @Test fun aSentDraftTakesNoEdit() {
        editADraftInReview()
        tap(rule, "Send", 2)
        waitFor(rule, "Draft · Writer. Thanks for the notes. Sent")
        tap(rule, "Send")
        waitFor(rule, "That card is settled already.")
        assertEquals(JsonPrimitive("Thanks for the notes"), (ada.list("cards").single()["draft"] as kotlinx.serialization.json.JsonObject)["body"])
    }

    /** An edited draft is sent from its card at once, and Grace gets its new words. */
    @Test fun anEditedDraftIsSentWithItsNewWords() {
        val grace = server.account("grace@example.com")
        editADraftInReview()
        tap(rule, "Send")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Dismiss")).fetchSemanticsNodes().isEmpty() }
        tap(rule, "Send")
        waitFor(rule, "Draft · Writer. Thanks for the notes. Sent")
        assertEquals(listOf(JsonPrimitive("Thanks for the notes, Grace")), grace.list("conversations").flatMap { messagesOf(server, (it["id"] as JsonPrimitive).content) }.map { it["text"] })
    }

    /** A command someone asks to run with a cap waits in Waiting, is reviewed as it would run, and allowed once: held a
     *  few seconds for its undo, then it stands, and Activity records the cap's use. */
    @Test fun aCommandIsReviewedAndAllowedOnce() {
        toDoors()
        commandUse(server, ada, "Grace", "Run on my laptop", "npm test", "/home/ada/app")
        tap(rule, "Waiting")
        waitFor(rule, "Grace asks to use Run on my laptop")
        tap(rule, "Review")
        waitFor(rule, "npm test")
        tap(rule, "Allow once")
        rule.waitUntil(10_000) { ada.list("cards").single()["state"] == JsonPrimitive("held") }
        rule.waitUntil(15_000) { ada.list("cards").single()["state"] == JsonPrimitive("allowed") }
        assertEquals(JsonPrimitive("npm test"), ada.list("events").single()["what"])
    }

    /** Activity follows live: an event that comes while it shows joins the top; a long feed pages back with Earlier. */
    @Test fun activityFollowsLiveAndPagesBack() {
        toDoors()
        for (i in 1..51) ada.list("events") += buildJsonObject {
            put("id", "old$i"); put("at", java.time.Instant.now().minusSeconds(3600L - i).toString()); put("kind", "run")
            put("what", if (i == 1) "the very first" else "step $i"); put("outcome", "ok")
            put("agent", buildJsonObject { put("id", "a1"); put("name", "Builder") })
        }
        open(rule, "chief://activity")
        waitFor(rule, "step 51", 15_000)
        ada.list("events") += buildJsonObject {
            put("id", "new1"); put("at", java.time.Instant.now().toString()); put("kind", "run"); put("what", "came live"); put("outcome", "ok")
            put("agent", buildJsonObject { put("id", "a1"); put("name", "Builder") })
        }
        waitFor(rule, "came live", 20_000)
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Earlier"))
        tap(rule, "Earlier")
        rule.waitUntil(15_000) { runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("the very first", substring = true)) }.isSuccess }
    }

    /** A run an agent finished (on another computer) shows in Activity; tapping it shows its detail. */
    @Test fun anAgentsRunShowsInActivityWithItsDetail() {
        toDoors()
        // The agent has its chat, which the detail opens.
        val agent = (stubs.addAgent(ada, "Builder", "Builds the app")["id"] as JsonPrimitive).content
        server.tools.getValue("chief_agent_conversation")(stubs.ToolCall(server, ada, "this-phone", buildJsonObject { put("agent", agent) }, null))
        ada.list("events") += buildJsonObject {
            put("id", "e1"); put("at", java.time.Instant.now().toString()); put("kind", "run"); put("what", "run.finished"); put("outcome", "ok")
            put("agent", buildJsonObject { put("id", agent); put("name", "Builder") })
        }
        open(rule, "chief://activity")
        waitFor(rule, "Builder run.finished. now. Ok")
        tap(rule, "Builder run.finished. now. Ok")
        waitFor(rule, "It went through. Activity keeps only that it happened, never what came back.")
        waitFor(rule, "Events for Builder")
        waitFor(rule, "Open the conversation")
    }

    /** Someone's use of a cap shows in Activity; its detail revokes the cap. */
    @Test fun aCapUsedInActivityIsRevokedFromItsDetail() {
        toDoors()
        val cap = (madeCap(ada, "Book 30 minutes")["capId"] as JsonPrimitive).content
        ada.list("events") += buildJsonObject {
            put("id", "e2"); put("at", java.time.Instant.now().toString()); put("kind", "use"); put("what", "booked a time"); put("outcome", "ok")
            put("cap", buildJsonObject { put("id", cap); put("label", "Book 30 minutes") })
        }
        open(rule, "chief://activity")
        waitFor(rule, "booked a time")
        rule.onAllNodes(hasText("booked a time", substring = true))[0].performClick()
        waitFor(rule, "Revoke")
        tap(rule, "Revoke")
        waitFor(rule, "Revoked")
        rule.waitUntil(10_000) { ada.list("caps").single()["state"] == JsonPrimitive("revoked") }
    }
}
