package ai.selrira.chief.spaces

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.joinToken
import stubs.madeSpace
import stubs.ranSession
import stubs.spacesState

/** The Work board: what is under way, a space's board, the repositories it follows. */
@RunWith(RobolectricTestRunner::class)
class WorkBoardTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val at = SpacesAtHand(rule, server)

    /** The Working door shows Ada's space; its board shows an item put on it, Ada takes it and has the space follow a repository. */
    @Test fun showsASpaceBoardTakesAnItemFollowsARepository() {
        ChiefAtHand.signIn(rule)
        val id = madeSpace(server, at.ada, "Trip")
        at.act(at.ada, "chief_board_put", "spaceId" to id, "title" to "Book the ferry", "needs" to "answer", "idempotencyKey" to "put-12345678")
        tap(rule, "Back to conversations")
        tap(rule, "Working")
        waitFor(rule, "TRIP")
        tap(rule, "Board ›")
        waitFor(rule, "#1 Book the ferry")
        tap(rule, "Take it")
        val item = spacesState(server).boards.getValue(id).items.single()
        rule.waitUntil(10_000) { item.state == "held" }
        org.junit.Assert.assertEquals(at.ada, item.holder)
        ChiefAtHand.type(rule, "Exact repository ID", "acme/app")
        tap(rule, "Follow this repository")
        rule.waitUntil(10_000) { spacesState(server).repositories[id].orEmpty() == listOf("acme/app") }
    }

    /** Work under way in a space: a session Grace's coding agent runs in a folder the space follows shows on its
     *  Working page, with what it was asked. */
    @Test fun showsWorkUnderWayInAFollowedFolder() {
        val id = madeSpace(server, at.ada, "Trip")
        at.act(at.grace, "chief_join_accept", "token" to joinToken(server, at.grace, id))
        at.act(at.ada, "chief_collaboration_repositories", "spaceId" to id, "operation" to "attach", "repoId" to "/home/grace/atlas")
        ranSession(at.grace, "/home/grace/atlas", "Fix the login page")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Working")
        waitFor(rule, "TRIP")
        waitFor(rule, "1 working in 1 space.")
        waitFor(rule, "Fix the login page")
    }
}
