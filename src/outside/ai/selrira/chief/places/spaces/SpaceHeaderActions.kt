/*
 * Draws a space's header action buttons from a composable object whose constructor captures all
 * the state and callbacks it needs. The invite and new-discussion buttons open a sheet by writing
 * to the shared sheet state. The More menu writes to that same state through its callback. The
 * find button flips the thread's finding flag, and its label and icon tint read that flag. The
 * More menu is drawn last and sits outside every condition, so it shows whenever the header does.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatThread
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// Header actions of a space: invite, find, new discussion and the More menu.
class SpaceHeaderActions(
    private val typing: Boolean,
    private val bellShows: Boolean,
    private val board: SpaceFrameBoard?,
    private val onMemory: Boolean,
    private val thread: ChatThread?,
    private val chat: ChatModel,
    private val ref: SpaceDiscussionRef,
    private val openPeople: () -> Unit,
    private val here: SpacePeople?,
    private val seeAll: () -> Unit,
    private val sheet: MutableState<SpaceSheet>
) : @Composable () -> Unit {
    /**
     * Buttons are drawn in a fixed order: invite, find, new discussion, then More, each in a 48dp
     * box.
     */
    @Composable
    override fun invoke() {
        // Invite sits in the header on wide screens only.
        if (LocalConfiguration.current.screenWidthDp >= 600) {
            // The check is inclusive, so a 411dp-wide screen skips this button and a 600dp-wide
            // one shows it.
            Box(
                Modifier.size(48.dp)
                    .clickable(role = Role.Button) { sheet.value = SpaceSheet.INVITE }
                    .semantics { contentDescription = "Invite people" },
                contentAlignment = Alignment.Center
            ) {
                ChiefIconView(ChiefIcon.PERSON, Chief.colors.text)
            }
        }
        // Find and new discussion are hidden while typing or while the bell shows.
        if (!typing && !bellShows) {
            // Find needs a thread to act on and is left out when a board is present or on memory.
            // The null check lets the lambdas below use thread directly.
            if (board == null && !onMemory && thread != null) {
                Box(
                    Modifier.size(48.dp)
                        .clickable(role = Role.Button) { thread.finding = !thread.finding }
                        .semantics {
                            // The label names what a tap will do: close find while finding is on,
                            // open it while it is off.
                            contentDescription =
                                if (thread.finding) "Close find in this conversation" else "Find in this conversation"
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The accent tint marks find as active.
                    ChiefIconView(ChiefIcon.SEARCH, if (thread.finding) Chief.colors.accent else Chief.colors.text)
                }
            }
            // New discussion needs no thread or board, so only the outer check hides it.
            Box(
                Modifier.size(48.dp)
                    .clickable(role = Role.Button) { sheet.value = SpaceSheet.NEW_DISCUSSION }
                    .semantics { contentDescription = "New discussion" },
                contentAlignment = Alignment.Center
            ) {
                ChiefIconView(ChiefIcon.PLUS, Chief.colors.text)
            }
        }
        // The last argument passes any sheet the menu picks into the same state the buttons above
        // set.
        SpaceMore(
            chat, ref, thread, board,
            openPeople,
            // See-all is offered only in one-on-one spaces.
            if (here?.oneOnOne == true) seeAll else null,
            { sheet.value = it })
    }
}
