package ai.selrira.chief.spaces

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Party
import stubs.computerSignsIn
import stubs.joinToken
import stubs.madeCap
import stubs.madeSpace
import stubs.messagesOf
import stubs.postMessage
import stubs.spacesState

/** Held answers, people in a space, acting on a board item, collaboration sharing settings. */
@RunWith(RobolectricTestRunner::class)
class HeldAndBoardTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val at = SpacesAtHand(rule, server)

    /** Ada's space Trip, with Grace in it. */
    private fun trip(): String = madeSpace(server, at.ada, "Trip").also {
        at.act(at.grace, "chief_join_accept", "token" to joinToken(server, at.grace, it))
    }

    /** Signs Ada in and opens Trip's conversation from the list. */
    private fun openTrip() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Spaces, Expand")
        tap(rule, "Trip")
    }

    private fun said(conversationId: String) = messagesOf(server, conversationId).map { (it["text"] as JsonPrimitive).content }

    /** Answers Chief drafted to guests wait in the space until Ada sends one as her Chief and discards the other. */
    @Test fun heldAnswersAreSentOrDiscarded() {
        trip()
        // What guests do, as the driver's "as" action has them do it.
        server.others.getValue("asks-in")(Party(server, at.ada, "Lin", listOf("Trip", "When do we leave?")))
        server.others.getValue("asks-in")(Party(server, at.ada, "Sam", listOf("Trip", "Is there parking?")))
        openTrip()
        waitFor(rule, "Lin asked: When do we leave?")
        waitFor(rule, "Sam asked: Is there parking?")
        tap(rule, "Send as your Chief")
        rule.waitUntil(10_000) { !at.shows("Lin asked") }
        tap(rule, "Discard")
        rule.waitUntil(10_000) { !at.shows("Sam asked") }
        val space = at.space("Trip")
        assertTrue(space.held.isEmpty())
        assertEquals("About \"When do we leave?\": I'll check and come back to you.", said(space.conversationId).last())
    }

    /** Ada has Chief catch her up privately on what Grace said in Trip, then writes to Grace from her card among
     *  the space's people. */
    @Test fun catchesUpPrivatelyAndMessagesAPersonHere() {
        trip()
        postMessage(server, at.grace, at.space("Trip").conversationId, "The ferry leaves at nine")
        openTrip()
        tap(rule, "Catch me up privately on Trip")
        waitFor(rule, "Message Chief privately")
        waitFor(rule, "Grace: The ferry leaves at nine")
        tap(rule, "Back to conversations")
        tap(rule, "Trip")
        tap(rule, "People & agents in Trip")
        tap(rule, "Grace")
        at.tapTop("Message")
        waitFor(rule, "Message Grace")
    }

    /** From Trip's people panel Ada adds a cap of hers to the space. */
    @Test fun addsACapFromThePeoplePanel() {
        trip()
        madeCap(at.ada, "Weather")
        openTrip()
        tap(rule, "People & agents in Trip")
        tap(rule, "Add a capability")
        tap(rule, "Weather")
        rule.waitUntil(10_000) { at.space("Trip").caps.any { it.title == "Weather" } }
    }

    /** On Trip's board Ada opens an item (her Chief can't take it: no computer of hers runs here) and comments
     *  on it, takes it and gives it back, then finishes it; an item her Chief handed back to her goes back on the board,
     *  and once her laptop signed in, her Chief takes it. */
    @Test fun actsOnBoardItems() {
        val id = trip()
        for ((key, title) in listOf("put-1111111" to "Book the ferry", "put-2222222" to "Buy snacks"))
            at.act(at.ada, "chief_board_put", "spaceId" to id, "title" to title, "needs" to "answer", "idempotencyKey" to key)
        openTrip()
        tap(rule, "Work board")
        tap(rule, "#1 Book the ferry")
        tap(rule, "Let Chief take it")
        waitFor(rule, "Your Chief could not take this item now.")
        at.hold("#1 Book the ferry")
        tap(rule, "Comment…")
        at.typeTop("Leaves at nine")
        at.tapTop("Comment")
        waitFor(rule, "Ada: Leaves at nine")
        val (ferry, snacks) = spacesState(server).boards.getValue(id).items
        tap(rule, "Take it")
        rule.waitUntil(10_000) { ferry.state == "held" }
        at.hold("#1 Book the ferry")
        tap(rule, "Give it back")
        rule.waitUntil(10_000) { ferry.state == "open" && ferry.holder == null }
        tap(rule, "Finish")
        type(rule, "Outcome", "Booked for nine")
        type(rule, "Evidence", "Ticket 42")
        tap(rule, "Finish")
        rule.waitUntil(10_000) { ferry.state == "done" }
        // What the server does when the Chief that took an item needs its person: it hands the item back to them.
        val board = spacesState(server).boards.getValue(id)
        synchronized(board) { snacks.state = "needs_person"; snacks.holder = at.ada; board.revision++ }
        tap(rule, "Back on the board")
        rule.waitUntil(10_000) { snacks.state == "open" }
        computerSignsIn(at.ada, "Ada's laptop")
        tap(rule, "#2 Buy snacks")
        tap(rule, "Let Chief take it")
        waitFor(rule, "Your Chief took it, on Ada's laptop.")
    }

    /** From the board's Sharing settings Ada stops sharing her agents' work, leaves Trip out, and is told that a
     *  work ID she never stopped sharing can't be restored. */
    @Test fun changesSharingSettings() {
        val id = trip()
        openTrip()
        tap(rule, "Work board")
        tap(rule, "More for Work board")
        tap(rule, "Sharing settings")
        waitFor(rule, "Take part in this space")
        rule.onNodeWithTag("collaboration-fleet-toggle").performClick()
        rule.waitUntil(10_000) { at.ada.list("collaboration").firstOrNull()?.get("enabled") == JsonPrimitive(false) }
        waitFor(rule, "Off for all your agents.")
        rule.onNodeWithTag("collaboration-space-toggle").performClick()
        rule.waitUntil(10_000) { "$id:${at.ada.id}" in spacesState(server).leftOut }
        waitFor(rule, "Your agents' work doesn't show here.")
        type(rule, "Work ID", "0b6f3c1e-8d2a-4f5b-9c7e-1a2b3c4d5e6f")
        tap(rule, "Restore")
        waitFor(rule, "There is no work of yours with that ID.")
        // Following a repository by its exact ID, then stopping: Stop stops following it.
        type(rule, "Exact repository ID", "acme/app")
        tap(rule, "Follow this repository")
        rule.waitUntil(10_000) { spacesState(server).repositories[id].orEmpty() == listOf("acme/app") }
        tap(rule, "Stop")
        rule.waitUntil(10_000) { spacesState(server).repositories[id].orEmpty().isEmpty() }
    }
}
