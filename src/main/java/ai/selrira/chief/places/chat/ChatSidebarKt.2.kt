package ai.selrira.chief.places.chat

import androidx.compose.ui.unit.dp

import androidx.compose.foundation.layout.size

import ai.selrira.chief.client.places.DirectoryGroup

import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow

// Context menu of a sidebar row: the row's actions, or a second mode for choosing the row's group.
@Composable
fun SidebarRowMenu(
    chat: ChatModel,
    row: SidebarRow,
    expanded: Boolean,
    startChoosingGroup: Boolean = false,
    newDiscussion: (() -> Unit)? = null,
    openBoard: (() -> Unit)? = null,
    endAccess: (() -> Unit)? = null,
    dismiss: () -> Unit,
) {
    val colors = Chief.colors
    // Every suspend action in this menu is handed this scope.
    val scope = chat.scope

    // Opening or closing the menu starts it again in the mode the caller asked for.
    val choosingGroup = remember(expanded) { mutableStateOf(startChoosingGroup) }

    // The menu background is the theme's surface colour.
    val darkerBackground = colors.surface
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = dismiss,
        modifier = Modifier.background(darkerBackground),
    ) {
        if (choosingGroup.value) {
            val rowKey = row.rowKey
            // Without a row key there is nothing to file, so the group mode shows an empty menu
            // rather than the actions.
            if (rowKey == null) return@DropdownMenu
            val openFolder = row.groupId
            // Back arrow leads the list, labelled "Back" for assistive technology, and returns to the actions.
            DropdownMenuItem(
                text = { Text("Back", color = colors.text) },
                onClick = { choosingGroup.value = false },
                modifier = Modifier.semantics { contentDescription = "Back" },
                leadingIcon = {
                    CenteredDropdownIcon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        colors = colors,
                    )
                },
            )
            // One entry per group, in the order chat.groups lists them.
            for (folder in chat.groups) {
                val placed = openFolder == folder.groupId
                // Only the group the row is already in carries a check mark.
                val folderCheck: (@Composable () -> Unit)? = if (placed) {
                    { CenteredDropdownIcon(imageVector = Icons.Filled.Check, contentDescription = null, colors = colors) }
                } else {
                    null
                }
                // The placed flag goes to the helper, so the row's current group is also a
                // clickable entry. Keying on placed rebuilds the action when the row changes
                // group.
                val selectFolder: suspend () -> Unit = remember(placed, chat, rowKey, folder) { { sidebarRowSelectGroup(placed, chat, rowKey, folder) } }
                sidebarRowMenuItem(dismiss, scope, colors, folder.name, icon = folderCheck, action = selectFolder)
            }
            val createFolder: suspend () -> Unit = remember(chat, rowKey) { { sidebarRowNewGroup(chat, rowKey) } }
            sidebarRowMenuItem(dismiss, scope, colors, "New group…", action = createFolder)
            // Removing is offered only while the row has a group id.
            if (openFolder != null) {
                val clearFolder: suspend () -> Unit = remember(chat, rowKey) { { sidebarRowRemoveFromGroup(chat, rowKey) } }
                sidebarRowMenuItem(dismiss, scope, colors, "Remove from group", action = clearFolder)
            }
            // Stops here so the group list and the row's actions never show together.
            return@DropdownMenu
        }
        if (newDiscussion != null) {
            // The menu is dismissed before the caller's callback runs.
            val addDiscussion = remember(dismiss, newDiscussion) { { dismiss(); newDiscussion() } }
            DropdownMenuItem(
                text = { Text("New discussion", color = colors.text) },
                onClick = addDiscussion,
            )
        }
        if (openBoard != null) {
            val openTheBoard = remember(dismiss, openBoard) { { dismiss(); openBoard() } }
            DropdownMenuItem(
                text = { Text("Board", color = colors.text) },
                onClick = openTheBoard,
            )
        }
        // A row offers at most one of "Mark read" and "Mark unread".
        if (row.offersMarkRead) {
            val markThisRead: suspend () -> Unit = remember(chat, row) { { sidebarRowMarkRead(chat, row) } }
            sidebarRowMenuItem(dismiss, scope, colors, "Mark read", action = markThisRead)
        } else if (row.offersMarkUnread) {
            val markThisUnread: suspend () -> Unit = remember(chat, row) { { sidebarRowMarkUnread(chat, row) } }
            sidebarRowMenuItem(dismiss, scope, colors, "Mark unread", action = markThisUnread)
        }
        // Pinning and moving to a group need the row's key; the move item switches this menu to choosing a group.
        row.rowKey?.let { rowKey ->
            val togglePin = if (row.pinned) {
                "Unpin"
            } else {
                "Pin"
            }
            // Keyed on row as well, so a row that turns pinned or unpinned gets a fresh action to
            // match its new label.
            val pin: suspend () -> Unit = remember(chat, rowKey, row) { { sidebarRowPin(chat, rowKey, row) } }
            sidebarRowMenuItem(dismiss, scope, colors, togglePin, action = pin)
            // This does not call dismiss, so the menu stays open and redraws in group mode. The
            // state object is replaced whenever expanded changes, so the key follows it.
            val moveToFolder = remember(choosingGroup) { { choosingGroup.value = true } }
            DropdownMenuItem(
                text = { Text("Move to folder", maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.text) },
                onClick = moveToFolder,
                trailingIcon = {
                    CenteredDropdownIcon(
                        imageVector = Icons.Filled.ChevronRight,
                        contentDescription = null,
                        colors = colors,
                        tint = colors.textSecondary,
                    )
                },
            )
        }
        // The mute entry appears only when the row has a mute key; the key itself is not read
        // here.
        row.muteKey?.let {
            val toggleMute = if (row.muted) {
                "Unmute"
            } else {
                "Mute"
            }
            val mute: suspend () -> Unit = remember(chat, row) { { sidebarRowMute(chat, row) } }
            sidebarRowMenuItem(dismiss, scope, colors, toggleMute, action = mute)
        }
        if (row.offersNotifications) {
            val showNotificationModes: suspend () -> Unit = remember(chat, row) { { sidebarRowNotifications(chat, row) } }
            sidebarRowMenuItem(
                dismiss, scope, colors,
                "Notifications…",
                action = showNotificationModes,
            )
        }
        // Restore takes the place of archive on a row that can be restored.
        if (row.offersRestore) {
            // A disabled entry that does nothing when clicked, shown above the restore action.
            DropdownMenuItem(
                text = { Text("Restore", color = colors.text) },
                onClick = {},
                enabled = false,
            )
            val revive: suspend () -> Unit = remember(chat, row) { { sidebarRowRestore(chat, row) } }
            sidebarRowMenuItem(dismiss, scope, colors, "Restore", action = revive)
        } else if (row.offersArchive) {
            // The archive label comes from the row, so its wording can differ per row.
            val archive = row.archiveWords
            val end: suspend () -> Unit = remember(chat, row) { { sidebarRowArchive(chat, row) } }
            sidebarRowMenuItem(dismiss, scope, colors, archive, action = end)
        }
        if (endAccess != null) {
            // Wraps the plain callback as a suspend action so it goes through sidebarRowMenuItem
            // with the same dismiss and scope as the other entries.
            val requestEndAccess: suspend () -> Unit = remember(endAccess) { { endAccess() } }
            sidebarRowMenuItem(dismiss, scope, colors, "End access…", destructive = true, action = requestEndAccess)
        }
    }
}

/** The menu's Mark read. */
internal suspend fun sidebarRowMarkRead(chat: ChatModel, row: SidebarRow) = chat.markRead(row)

/** The menu's Mark unread; offered only for a row with a conversation. */
internal suspend fun sidebarRowMarkUnread(chat: ChatModel, row: SidebarRow) = chat.markUnread(row.conversationId!!)

/** The menu's Notifications…; offered only for a row with a conversation. */
internal suspend fun sidebarRowNotifications(chat: ChatModel, row: SidebarRow) =
    chat.setSidebarSheet(ChatModel.SidebarSheet.Notifications(row.conversationId!!))

internal suspend fun sidebarRowRestore(chat: ChatModel, row: SidebarRow) = chat.restore(row)

internal suspend fun sidebarRowArchive(chat: ChatModel, row: SidebarRow) = chat.archive(row)

/** Files the row into [group]; choosing the group it is already in asks nothing. */
internal suspend fun sidebarRowSelectGroup(placed: Boolean, chat: ChatModel, key: String, group: DirectoryGroup) {
    if (!placed) chat.place(key, group.groupId)
}

/** Opens the new-group sheet for the row; the row is placed once the group is made. */
internal suspend fun sidebarRowNewGroup(chat: ChatModel, key: String) = chat.setSidebarSheet(ChatModel.SidebarSheet.NewGroup(key))

internal suspend fun sidebarRowRemoveFromGroup(chat: ChatModel, key: String) = chat.place(key, null)

/** A menu entry's icon, centred in its slot and tinted from the palette. */
@Composable
internal fun CenteredDropdownIcon(
    imageVector: androidx.compose.ui.graphics.vector.ImageVector,
    contentDescription: String?,
    colors: ai.selrira.chief.theme.Palette,
    tint: androidx.compose.ui.graphics.Color = colors.text,
) {
    androidx.compose.foundation.layout.Box(
        Modifier.size(24.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        androidx.compose.material3.Icon(imageVector, contentDescription, Modifier.size(18.dp), tint)
    }
}
