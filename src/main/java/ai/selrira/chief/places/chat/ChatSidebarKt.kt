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
