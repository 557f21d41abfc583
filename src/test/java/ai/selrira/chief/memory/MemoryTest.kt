package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.serialization.json.JsonObject
import stubs.ToolCall
import stubs.joinToken
import stubs.madeSpace
import stubs.metPerson
import stubs.spacesState
import stubs.readOriginal

/** What memory holds, remembering, searching, reading and forgetting, the people Chief met, a source, and memory shared
 *  with you, from chief://memory. */
@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada = server.account(ChiefAtHand.EMAIL)

    private fun search(words: String) {
        type(rule, "Search your memory", words)
        rule.onNode(hasSetTextAction() and hasContentDescription("Search your memory")).performImeAction()
    }

    /** The list shows people and sources; a note is kept, found, read, corrected and forgotten; an original Chief read is found. */
    @Test fun remembersFindsReadsAndForgets() {
        metPerson(ada, "Grace Hopper", "grace@example.com")
        readOriginal(ada, "gmail", "Launch plan", "Grace says the launch is on Friday")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://memory")
        tap(rule, "List")
        waitFor(rule, "Grace Hopper")
        tap(rule, "Remember something")
        type(rule, "A decision, a correction, something to keep. Chief keeps it in your words.", "Launch dinner is at Luigi's")
        tap(rule, "Remember")
        waitFor(rule, "Remembered, in your words.")
        search("luigi")
        waitFor(rule, "Launch dinner is at Luigi's")
        tap(rule, "Launch dinner is at Luigi's")
        waitFor(rule, "FORGET THIS")
        type(rule, "What's right, in your words.", "Launch dinner is at Mario's")
        tap(rule, "Save correction")
        waitFor(rule, "Corrected, in your words.")
        assertEquals(ada.list("notes")[0]["handle"], ada.list("notes")[1]["supersedes"])
        tap(rule, "Forget…")
        tap(rule, "Forget this")
        waitFor(rule, "Forgotten.")
        waitFor(rule, "Nothing in your memory matches that yet.")
        assertEquals(JsonPrimitive("forgotten"), ada.list("notes")[0]["withdrawn"])
        search("friday")
        tap(rule, "Originals")
        waitFor(rule, "Grace says the launch is on Friday")
    }

    /** A fresh memory holds nothing; what Ada tells it shows in the list at once, and again when she comes back. */
    @Test fun showsWhatWasRememberedInTheList() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://memory")
        tap(rule, "List")
        waitFor(rule, "Nothing remembered yet")
        tap(rule, "Tell it something yourself")
        type(rule, "A decision, a correction, something to keep. Chief keeps it in your words.", "Launch dinner is at Luigi's")
        tap(rule, "Remember")
        waitFor(rule, "Remembered, in your words.")
        waitFor(rule, "Notes")
        ChiefAtHand.back(rule)
        open(rule, "chief://memory")
        tap(rule, "List")
        waitFor(rule, "Notes")
    }

    /** A person Chief met is listed with their address, opens from the list and is marked close. */
    @Test fun marksAPersonClose() {
        val grace = metPerson(ada, "Grace Hopper", "grace@example.com")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://memory")
        tap(rule, "List")
        waitFor(rule, "grace@example.com")
        tap(rule, "Grace Hopper")
        waitFor(rule, "Mark close")
        tap(rule, "Mark close")
        waitFor(rule, "Unmark close")
        assertEquals(JsonPrimitive("close"), ada.list("people").single { it["id"] == JsonPrimitive(grace) }["state"])
    }

    /** What Chief read from a source lists newest first, and an original opens. */
    @Test fun browsesASource() {
        readOriginal(ada, "gmail", "Launch plan", "Grace says the launch is on Friday")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://memory")
        tap(rule, "List")
        waitFor(rule, "Gmail")
        tap(rule, "Gmail")
        waitFor(rule, "Launch plan")
        tap(rule, "Launch plan")
        waitFor(rule, "Grace says the launch is on Friday")
    }

    /** Signing out closes the original Ada was reading from a source: after the next sign-in memory opens on its own page. */
    @Test fun signingOutClosesAnOpenOriginal() {
        readOriginal(ada, "gmail", "Launch plan", "Grace says the launch is on Friday")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://memory")
        tap(rule, "List")
        tap(rule, "Gmail")
        tap(rule, "Launch plan")
        waitFor(rule, "Grace says the launch is on Friday")
        tap(rule, "Conversations")
        tap(rule, "Account, Ada")
        tap(rule, "Sign out")
        waitFor(rule, "Welcome back")
        type(rule, "Email", ChiefAtHand.EMAIL)
        tap(rule, "Use an existing password")
        type(rule, "Password", ChiefAtHand.PASSWORD)
        tap(rule, "Sign in")
        open(rule, "chief://memory")
        waitFor(rule, "What Chief remembers.")
        assertTrue(rule.onAllNodesWithText("ORIGINALS").fetchSemanticsNodes().isEmpty())
    }

    /** Grace put her memory into a space she shares with Ada: it is shared with Ada, who searches it from "Shared with
     *  you"; the space's log keeps what was read. */
    @Test fun searchesMemorySharedWithYou() {
        val grace = server.account("grace@example.com")
        val trip = madeSpace(server, grace, "Trip")
        val call = { who: stubs.Account, tool: String, args: Map<String, String> ->
            server.tools.getValue(tool)(ToolCall(server, who, "phone", JsonObject(args.mapValues { JsonPrimitive(it.value) }), null)) }
        call(ada, "chief_join_accept", mapOf("token" to joinToken(server, ada, trip)))
        call(grace, "chief_remember", mapOf("text" to "The ferry leaves at nine", "idempotencyKey" to "k1"))
        call(grace, "chief_space_memory_set", mapOf("spaceId" to trip))
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://memory")
        tap(rule, "More for Memory")
        tap(rule, "Shared with you")
        tap(rule, "Grace's memory")
        search("ferry")
        waitFor(rule, "The ferry leaves at nine")
        assertEquals(listOf("recall"), spacesState(server).spaces.single().log.map { (it["operation"] as JsonPrimitive).content }.filter { it == "recall" })
    }
}
