/*
 * Drives the app's discussion features end to end under Robolectric: each test seeds the server
 * through the stubs helpers, signs in, moves around by visible labels, and then checks both the
 * screen and the server's records. Seeding happens before signIn, so the first load already holds
 * the space, its messages and its discussions. Steps inside dialogs use press and fill, which act
 * without waiting for idle, because an open dialog's text field keeps the app from ever falling
 * idle.
 */
package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.madeSpace
import stubs.messagesOf
import stubs.postMessage
import stubs.spacesState

/** Threads and discussions in a space's main chat. */
@RunWith(RobolectricTestRunner::class)
class DiscussionTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** A reply from a thread's pane goes under its root; the root, named as a discussion, shows in the
     *  conversation list, is renamed there, then deleted (archived, with Undo). */
    @Test fun repliesThenNamesRenamesAndDeletesADiscussion() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val id = madeSpace(server, ada, "Trip")
        // Later checks read title, archived and pinned from this same space object after UI
        // actions, to see what the app changed.
        val space = spacesState(server).spaces.first { it.id == id }
        val root = postMessage(server, ada, space.conversationId, "Where do we stay?")
        // Passing root as the last argument posts this as a reply under it, which gives the chat
        // its "1 reply" link.
        postMessage(server, ada, space.conversationId, "The inn by the lake", root)
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        tap(rule, "Back to conversations")
        tap(rule, "Spaces, Expand")
        tap(rule, "Trip")
        waitFor(rule, "1 reply")
        // Substring matching plus hasClickAction picks the clickable thread link, and [0] takes
        // the first match.
        rule.onAllNodes(hasText("1 reply", substring = true) and hasClickAction())[0].performClick()
        waitFor(rule, "The inn by the lake")
        ChiefAtHand.type(rule, "Reply in thread", "Booked it")
        tap(rule, "Send")
        // Waits on the server rather than the screen, so the next check sees the sent reply as the
        // last message, carrying the root's id as thread_root.
        rule.waitUntil(10_000) { messagesOf(server, space.conversationId).any { it["text"]!!.jsonPrimitive.content == "Booked it" } }
        assertEquals(root, messagesOf(server, space.conversationId).last()["thread_root"]!!.jsonPrimitive.content)
        tap(rule, "Done")
        tap(rule, "More")
        // Uses press and fill rather than tap and type, because this dialog's name field keeps the
        // app from idling until it closes.
        press("Name as a discussion")
        fill("The discussion's name", "Lodging")
        press("Save")
        tap(rule, "Back to Main")
        tap(rule, "Back to conversations")
        waitFor(rule, "# Lodging")
        rule.onAllNodes(hasText("# Lodging") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        press("Rename…")
        fill("The discussion's name", "Where we sleep")
        press("Rename")
        waitFor(rule, "# Where we sleep")
        // single() also checks that naming and then renaming left exactly one discussion.
        assertEquals("Where we sleep", space.discussions.single().title)
        rule.onAllNodes(hasText("# Where we sleep") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        tap(rule, "Delete discussion")
        waitFor(rule, "Archived # Where we sleep")
        // hasText matches whole strings by default, so the "Archived # Where we sleep" notice
        // doesn't count; the wait ends once the server marks the discussion archived and the list
        // entry is gone.
        rule.waitUntil(10_000) { space.discussions.single().archived && rule.onAllNodes(hasText("# Where we sleep")).fetchSemanticsNodes().isEmpty() }
    }

    /** A discussion started from the chat's ⋯ opens under its name, is listed with the space's conversations and is
     *  pinned from there. */
    @Test fun startsADiscussionFromTheChatsMenuAndPinsIt() {
        val id = madeSpace(server, server.account(ChiefAtHand.EMAIL), "Trip")
        val space = spacesState(server).spaces.first { it.id == id }
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        tap(rule, "Back to conversations")
        tap(rule, "Spaces, Expand")
        tap(rule, "Trip")
        tap(rule, "More for this conversation")
        tap(rule, "Conversations")
        tap(rule, "New discussion")
        ChiefAtHand.type(rule, "Launch checklist", "Packing list")
        tap(rule, "Start discussion")
        waitFor(rule, "# Packing list")
        tap(rule, "More for this conversation")
        tap(rule, "Conversations")
        tap(rule, "Pin discussion")
        rule.waitUntil(10_000) { space.discussions.single().pinned }
    }

    /** A draft in a space's main chat that is about a named discussion is offered a move there, and moves. */
    @Test fun aDraftIsMovedToTheDiscussionItIsAbout() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val id = madeSpace(server, ada, "Trip")
        val space = spacesState(server).spaces.first { it.id == id }
        val root = postMessage(server, ada, space.conversationId, "Where do we stay?")
        // Adds the discussion straight into the server's state, rooted at the message just posted
        // and stamped now as an ISO-8601 string.
        space.discussions += stubs.Space.Discussion(root, "Lodging", ada, java.time.Instant.now().toString())
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        tap(rule, "Back to conversations")
        tap(rule, "Spaces, Expand")
        tap(rule, "Trip")
        waitFor(rule, "Where do we stay?")
        // The last node that takes text is used as the composer. The draft contains "lodging", the
        // discussion's title in lower case.
        rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction()).onLast().performTextReplacement("Is the lodging by the lake free?")
        waitFor(rule, "Move draft to Lodging")
        tap(rule, "Move draft to Lodging")
        rule.waitUntil(10_000) {
            // The move counts as done once a text field holds the draft and the offer has gone.
            rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction() and hasText("Is the lodging by the lake free?")).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(hasText("Move draft to Lodging")).fetchSemanticsNodes().isEmpty()
        }
    }
}
