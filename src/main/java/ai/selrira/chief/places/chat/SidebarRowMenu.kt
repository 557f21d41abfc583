package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryAgent
import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.client.places.DirectoryListedArchive
import ai.selrira.chief.client.places.DirectoryPerson
import ai.selrira.chief.client.places.DirectoryRow
import ai.selrira.chief.client.places.DirectoryRows
import ai.selrira.chief.client.places.DirectorySpace
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.CustomAccessibilityAction as GuardedAction
import androidx.compose.ui.semantics.CustomAccessibilityAction
import kotlinx.coroutines.launch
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

/** A space row; unread and waiting come from the space row's tally. */
internal fun ChatModel.sidebarRow(space: DirectorySpace): SidebarRow =
    made(
        model = this,
        kind = SidebarRow.Kind.SPACE,
        title = space.row.name,
        pinKey = space.rowKey,
        placeKey = space.rowKey,
        conversationId = space.row.conversationId,
        showsUnread = space.row.tally.unread > 0,
        muted = space.muted,
        archiveKey = space.archiveKey,
        archive = space.archive,
        waiting = space.row.tally.waiting,
    )

/** A person row, taking unread from its live conversation row when there is one. */
internal fun ChatModel.sidebarRow(person: DirectoryPerson): SidebarRow {
    val id = person.conversationId
    // A person without a conversation id, or with no live row, falls back to its own unread flag.
    val live = id?.let { row(it) }
    return made(
        model = this,
        kind = SidebarRow.Kind.PERSON,
        title = person.name,
        pinKey = person.rowKey,
        placeKey = person.rowKey,
        conversationId = id,
        showsUnread = live?.showsUnread ?: person.showsUnread,
        muted = person.muted,
        archiveKey = person.archiveKey,
        archive = person.archive,
        waiting = person.waiting,
    )
}

/** An agent row, taking unread from its live conversation row when there is one. */
internal fun ChatModel.sidebarRow(agent: DirectoryAgent): SidebarRow {
    val live = row(agent.conversationId)
    return made(
        model = this,
        kind = SidebarRow.Kind.AGENT,
        title = agent.handle,
        pinKey = agent.rowKey,
        placeKey = agent.rowKey,
        conversationId = agent.conversationId,
        showsUnread = live?.showsUnread ?: agent.showsUnread,
        muted = agent.muted,
        archiveKey = agent.archiveKey,
        archive = agent.archive,
        waiting = agent.waiting,
    )
}

/** A guest row: keyed by its space, never muted, and not placeable into a group. */
internal fun ChatModel.sidebarRow(guest: DirectoryGuest): SidebarRow =
    made(
        model = this,
        kind = SidebarRow.Kind.GUEST,
        title = guest.name,
        pinKey = DirectoryRows.guest(guest.spaceId),
        placeKey = null,
        conversationId = guest.conversationId,
        showsUnread = guest.unread > 0,
        muted = false,
        archiveKey = guest.archiveKey,
        archive = null,
        waiting = guest.waiting,
    )

/** The sidebar row for a conversation id, matched case-insensitively against the directory's
 *  chief, then its people, agent rows, spaces and finally its plain rows; null when none match. */
internal fun ChatModel.sidebarRowFor(id: String): SidebarRow? {
    // An empty id would make the search meaningless, so it is rejected up front.
    pre(id.isNotEmpty()) { "a conversation" }
    val directory = this.directory ?: return null
    // A missing chief gives a null id, which never equals the non-empty id, so the search goes on
    // to people.
    if (directory.chief?.conversationId.equals(id, ignoreCase = true)) {
        // A case-insensitive chief match returns here even when no live row exists, so it never
        // falls through to people or other rows.
        return row(directory.chief!!.conversationId)?.let { sidebarRow(it) }
    }
    directory.people.firstOrNull { it.conversationId.equals(id, ignoreCase = true) }
        ?.let { return sidebarRow(it) }
    directory.agentRows.firstOrNull { it.conversationId.equals(id, ignoreCase = true) }
        ?.let { return sidebarRow(it) }
    directory.spaces.firstOrNull { it.row.conversationId.equals(id, ignoreCase = true) }
        ?.let { return sidebarRow(it) }
    // Plain rows are searched last, so a typed entry with the same id wins.
    return directory.rows.firstOrNull { it.conversationId.equals(id, ignoreCase = true) }
        ?.let { sidebarRow(it) }
}

/** A plain directory row; only rows that are not hidden get an archive key. */
internal fun ChatModel.sidebarRow(row: DirectoryRow): SidebarRow =
    made(
        model = this,
        kind = when (row.kind) {
            "space" -> SidebarRow.Kind.SPACE
            "agent" -> SidebarRow.Kind.AGENT
            else -> SidebarRow.Kind.PERSON
        },
        title = row.title,
        pinKey = row.rowKey,
        placeKey = row.rowKey,
        conversationId = row.conversationId,
        showsUnread = row.unread,
        muted = row.muted,
        archiveKey = if (!row.hidden) row.rowKey else null,
    )

/** The accessibility actions a sidebar row offers. Actions that do suspend work launch it on
 *  the chat's scope; every action reports itself as handled. */
internal fun sidebarActions(chat: ChatModel, row: SidebarRow, groups: () -> Unit): List<CustomAccessibilityAction> {
    // The scope is read once, and every action launches on that same scope.
    val scope = chat.scope
    fun act(label: String, action: suspend () -> Unit): CustomAccessibilityAction =
        GuardedAction(label) {
            scope.launch { action() }
            // Reports handled as soon as the work is launched, before it finishes and whether or
            // not it succeeds.
            true
        }
    return listOfNotNull(
        if (row.offersMarkRead) act("Mark read") { chat.markRead(row) } else null,
        if (!row.offersMarkRead && row.offersMarkUnread) {
            act("Mark unread") { chat.markUnread(row.conversationId!!) }
        } else null,
        row.rowKey?.let { key -> act(if (row.pinned) "Unpin" else "Pin") { chat.setPinned(key, !row.pinned) } },
        if (row.placeable) GuardedAction("Move to group") {
            // Runs at once on the caller rather than on the chat's scope.
            groups()
            true
        } else null,
        row.muteKey?.let { mute -> act(if (row.muted) "Unmute" else "Mute") { chat.setMuted(row, !row.muted) } },
        if (row.offersNotifications) {
            GuardedAction("Notifications\u2026") {
                // Opening the sheet is a plain state change, so it needs no launch.
                chat.sidebarSheet = ChatModel.SidebarSheet.Notifications(row.conversationId!!)
                true
            }
        } else null,
        when {
            // Restore takes precedence, so a row that qualifies for both is never offered archive.
            row.offersRestore -> act("Restore") { chat.restore(row) }
            row.offersArchive -> act(row.archiveWords) { chat.archive(row) }
            else -> null
        },
    )
}

/**
 * A sidebar row from what the directory says of it. The pin and place keys count only where the
 * sidebar can be arranged; a pinned row has no group.
 */
private fun made(
    model: ChatModel,
    kind: SidebarRow.Kind,
    title: String,
    pinKey: String?,
    placeKey: String?,
    conversationId: String?,
    showsUnread: Boolean,
    muted: Boolean,
    archiveKey: String?,
    archive: DirectoryListedArchive? = null,
    waiting: Int = 0,
): SidebarRow {
    val arrangement = model.directory?.arrangement
    val key = pinKey.takeIf { model.directory?.arranges == true }
    val pinned = key != null && arrangement?.pinned?.contains(key) == true
    return SidebarRow(
        kind = kind,
        title = title,
        rowKey = key,
        conversationId = conversationId,
        showsUnread = showsUnread,
        muted = muted,
        pinned = pinned,
        groupId = placeKey?.takeIf { key != null && !pinned }?.let { arrangement?.groupOf(it)?.groupId },
        archiveKey = archiveKey,
        archived = archive,
        waiting = waiting,
        pinnable = key != null,
    )
}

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
