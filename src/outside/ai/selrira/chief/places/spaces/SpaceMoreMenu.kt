/*
 * Builds the entries of a space discussion's overflow menu, choosing which ones appear from
 * whether a thread, a discussion, a frame board or a board opener is passed. Each entry built
 * directly here sets the shared expanded state to false first. It then flips caller-owned state,
 * calls a caller callback or launches suspend work. Clearing and jumping run on the chat model's
 * scope, while archive and share changes run on the passed scope. Discussion edits are disabled
 * while spaces.acting is true, and catch-up is disabled while any catch-up runs.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDiscussion
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatThread
import ai.selrira.chief.places.chat.ConversationActionItems
import ai.selrira.chief.places.chat.sidebarRow
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "More" overflow menu of a space discussion: its secondary
 * actions, each one closing the menu before it runs.
 */
@Composable
fun ColumnScope.SpaceMoreMenu(
    expanded: MutableState<Boolean>,
    colors: Palette,
    chat: ChatModel,
    spaces: SpacesModel,
    ref: SpaceDiscussionRef,
    discussion: SpaceDiscussion?,
    thread: ChatThread?,
    frameBoard: SpaceFrameBoard?,
    scope: CoroutineScope,
    openSheet: (SpaceSheet) -> Unit,
    openBoard: (() -> Unit)?,
    openPlace: (Place) -> Unit,
    openPeople: () -> Unit,
    showProjects: MutableState<Boolean>,
    renaming: MutableState<Boolean>,
    newTitle: MutableState<String>,
) {
    // Invite and New discussion differ only in which sheet the caller is asked to open.
    DropdownMenuItem(
        { Text("Invite people", color = colors.ink) },
        {
            expanded.value = false
            openSheet(SpaceSheet.INVITE)
        },
    )
    DropdownMenuItem(
        { Text("New discussion", color = colors.ink) },
        {
            expanded.value = false
            openSheet(SpaceSheet.NEW_DISCUSSION)
        },
    )
    // Find and Clear act on the thread object, so without a thread neither entry is shown.
    if (thread != null) {
        DropdownMenuItem(
            { Text("Find in this discussion", color = colors.ink) },
            {
                expanded.value = false
                // The find state is a flag on the thread itself, so this menu only switches it on
                // and keeps no search state of its own.
                thread.finding = true
            },
        )
        DropdownMenuItem(
            { Text("Clear chat", color = colors.ink) },
            {
                expanded.value = false
                // clearConversation is a suspend call, so it is launched on chat.scope rather than
                // on the scope passed in.
                chat.scope.launch { thread.clearConversation() }
            },
        )
    }
    // Catch up: only outside frame boards and only in spaces that
    // aren't one-on-one; disabled while a catch-up is running.
    if (frameBoard == null &&
        spaces.people[ref.space]?.oneOnOne == false
    ) {
        // The people lookup yields null for a space with no entry, and null == false is false, so
        // the entry is hidden then as well as for one-on-one spaces.
        DropdownMenuItem(
            {
                // The label checks catchingUp against this ref, so "Catching up…" shows only for
                // this discussion; a catch-up running elsewhere just disables the entry through
                // the null check.
                Text(
                    if (chat.catchingUp == ref) "Catching up…" else "Catch up: agent suggests",
                    color = colors.ink,
                )
            },
            {
                expanded.value = false
                chat.catchUpPrivately(ref)
            },
            enabled = chat.catchingUp == null,
        )
    }
    DropdownMenuItem(
        { Text("People", color = colors.ink) },
        {
            expanded.value = false
            openPeople()
        },
    )
    DropdownMenuItem(
        { Text("Used in projects", color = colors.ink) },
        {
            expanded.value = false
            showProjects.value = true
        },
    )
    // Open Frame appears only when the caller supplies a board opener.
    openBoard?.let {
        DropdownMenuItem(
            { Text("Open Frame", color = colors.ink) },
            {
                expanded.value = false
                it()
            },
        )
    }
    discussion?.let {
        DropdownMenuItem(
            { Text(if (it.archived) "Unarchive" else "Archive", color = colors.ink) },
            {
                expanded.value = false
                scope.launch {
                    // The new value negates the discussion captured when the menu was composed;
                    // for example, archived true sends false.
                    spaces.setDiscussionArchived(ref, it, !it.archived)
                }
            },
            enabled = !spaces.acting,
        )
        DropdownMenuItem(
            { Text("Rename", color = colors.ink) },
            {
                expanded.value = false
                // newTitle is seeded with the current title before renaming is switched on, so the
                // rename field starts from the existing name.
                newTitle.value = it.title
                renaming.value = true
            },
            enabled = !spaces.acting,
        )
        DropdownMenuItem(
            { Text(if (it.shared) "Make private" else "Share with space", color = colors.ink) },
            {
                expanded.value = false
                scope.launch {
                    spaces.setDiscussionShared(ref, it, !it.shared)
                }
            },
            enabled = !spaces.acting,
        )
    }
    DropdownMenuItem(
        { Text("Space settings", color = colors.ink) },
        {
            expanded.value = false
            // On a frame board, its own settings stand in for choosing the space and switching
            // place.
            if (frameBoard != null) {
                frameBoard.settings()
            } else {
                // Otherwise choose this space and jump to the Spaces place.
                spaces.choose(ref.space, ref)
                openPlace(Place.SPACES)
            }
        },
    )
    // The opened frame board's own additional actions.
    frameBoard?.more.orEmpty().forEach { action ->
        DropdownMenuItem(
            { Text(action.label, color = colors.ink) },
            {
                expanded.value = false
                // Each action carries its own enabled flag, so the board decides which of its
                // actions are usable.
                action.perform()
            },
            enabled = action.enabled,
        )
    }
    // Recovery review, shown outside frame boards while the thread has
    // recoveries or discarded drafts; disabled while recording voice.
    if (frameBoard == null && thread != null &&
        (thread.recoveryCount > 0 || thread.discardedCount > 0)
    ) {
        DropdownMenuItem(
            { Text("Recover discarded drafts…", color = colors.ink) },
            {
                expanded.value = false
                // The entry is greyed out while the composer records voice.
                thread.reviewingRecoveries = true
            },
            enabled = !thread.composer.recordingVoice,
        )
    }
    // Conversation actions: the shared set for this space's directory
    // entry, left out on frame boards.
    if (frameBoard == null) {
        // The space is found by id in the chat directory; with no directory or no matching id,
        // neither the jump entry nor the shared conversation actions are shown.
        chat.directory?.spaces?.firstOrNull { s -> s.id == ref.space }?.let { s ->
            val row = sidebarRow(chat, s)
            // Jump to the space's conversation, when it has one.
            row.conversationId?.let { convoId ->
                DropdownMenuItem(
                    { Text("Jump to conversation", color = colors.ink) },
                    {
                        expanded.value = false
                        chat.scope.launch { chat.jumpToSpace(convoId) }
                    },
                )
            }
            // Closing is passed in as onDismiss, and choosing an action moves chat focus back to
            // the list.
            ConversationActionItems(
                chat = chat,
                row = row,
                onDismiss = { expanded.value = false },
                onSelected = { chat.focus = ChatModel.Focus.LIST },
            )
        }
    }
}
