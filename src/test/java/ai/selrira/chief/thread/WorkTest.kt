package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chiefConversation
import stubs.chiefRuns
import stubs.chiefWorks
import stubs.worksOf
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import stubs.turnsOf
import stubs.needsLeave
import stubs.postMessage
import stubs.requestWaits
import stubs.sharingFails

/** Chief's work and requests in a conversation. */
@RunWith(RobolectricTestRunner::class)
class WorkTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** Chief's running turn shows what it is doing; Stop stops it on the server and the control goes. */
    @Test fun showsWorkAndStopsIt() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val id = chiefWorks(server, ada, chief, "Drafting the March report", listOf("Reading the figures", "Writing the summary"))
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Drafting the March report")
        waitFor(rule, "Working")
        tap(rule, "Stop")
        rule.waitUntil(10_000) {
            turnsOf(server, chief).single { it["id"]!!.jsonPrimitive.content == id }["state"]!!.jsonPrimitive.content == "interrupted" &&
                rule.onAllNodes(hasText("Stop")).fetchSemanticsNodes().isEmpty()
        }
    }

    /** Retry restarts Chief's work where it runs; "Run it elsewhere" moves it to Ada's other computer, and the card says where;
     *  sharing its update ran out of tries, and "Retry sharing" shares it again. */
    @Test fun retriesWorkAndRunsItElsewhere() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        for (name in listOf("Ada's laptop", "Ada's desktop")) ada.list("computers") += buildJsonObject { put("deviceId", UUID.randomUUID().toString()); put("name", name) }
        sharingFails(server, chief, chiefRuns(server, ada, chief, "Ada's laptop"))
        ChiefAtHand.signIn(rule)
        waitFor(rule, "On Ada's laptop")
        tap(rule, "Retry")
        waitFor(rule, "Retrying on Ada's laptop.")
        tap(rule, "Run it elsewhere")
        tap(rule, "Run it on Ada's desktop")
        waitFor(rule, "Moving to Ada's desktop…")
        waitFor(rule, "On Ada's desktop")
        assertEquals("Ada's desktop", worksOf(server, chief).single()["deviceLabel"]!!.jsonPrimitive.content)
        tap(rule, "Retry sharing")
        waitFor(rule, "Sharing again…")
        waitFor(rule, "Sharing the selected update.")
    }

    /** Ada's request waiting for her laptop is tried there again; then, asked which work it continues, she picks
     *  one in the request's sheet; and where it reaches Bea's, Bea is asked to allow it. */
    @Test fun retriesARequestChoosesItsWorkAndAsksLeave() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val bea = server.account("bea@example.com")
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val report = postMessage(server, ada, chief, "Draft the March report")
        val ask = postMessage(server, ada, chief, "Add Bea's figures")
        requestWaits(server, ada, chief, ask, "Ada's laptop")
        ChiefAtHand.signIn(rule)
        tap(rule, "Try Ada's laptop again")
        waitFor(rule, "Not started")
        requestWaits(server, ada, chief, ask, null, listOf(report to "The March report"))
        // The pill under her message brings it into view; the row over the composer opens the request.
        waitFor(rule, "Which work does this continue?")
        rule.onAllNodes(hasContentDescription("Which work does this continue?. Opens the request.")).onLast().performClick()
        tap(rule, "The March report")
        waitFor(rule, "Chief starts this as soon as it can.")
        ChiefAtHand.back(rule)
        needsLeave(server, chief, ask, bea)
        tap(rule, "Ask Bea to allow it")
        waitFor(rule, "Asked Bea.")
        assertEquals(ask, bea.list("allowAsks").single()["messageId"]!!.jsonPrimitive.content)
        // Bea sees the ask as a card, with the words of the request.
        assertEquals("Add Bea's figures", bea.list("cards").single()["body"]!!.jsonPrimitive.content)
    }

    /** Chief's work running on Ada's laptop is stopped from its card: the server has it stopped. */
    @Test fun stopsWorkOnAComputer() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        chiefRuns(server, ada, chief, "Ada's laptop")
        ChiefAtHand.signIn(rule)
        tap(rule, "Stop")
        rule.waitUntil(10_000) { worksOf(server, chief).single()["state"]!!.jsonPrimitive.content == "interrupted" }
    }

    /** Chief's run on Ada's laptop is placed in her chat, and its entry reads the run from the server: running. */
    @Test fun chiefsRunIsPlacedInTheChat() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        chiefRuns(server, ada, chief, "Ada's laptop")
        ChiefAtHand.signIn(rule)
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Run #1 of @chief, Running", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A turn's log shows its last steps; the earlier ones load from the server on asking. */
    @Test fun earlierActivityOfATurnLoads() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val chief = chiefConversation(ada)["id"]!!.jsonPrimitive.content
        val answer = stubs.post(server, chief, buildJsonObject { put("role", "assistant"); put("agent", "Chief"); put("text", "The receipts are sorted."); put("revision", 1) })
        turnsOf(server, chief) += buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("state", "completed"); put("assistantMessageId", answer["id"]!!.jsonPrimitive.content)
            put("activity", kotlinx.serialization.json.JsonArray((1..7).map { kotlinx.serialization.json.JsonPrimitive("Receipt pile $it") }))
        }
        ChiefAtHand.signIn(rule)
        tap(rule, "Worked · 5 steps")
        waitFor(rule, "Receipt pile 7")
        tap(rule, "Load earlier activity")
        waitFor(rule, "Receipt pile 1")
        waitFor(rule, "All available public activity loaded.")
    }
}
