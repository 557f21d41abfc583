package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryListedArchive
import ai.selrira.chief.client.places.DirectoryRows

/**
 * One sidebar row as its menu, swipes and accessibility actions see it: what it is, its name,
 * the keys it is pinned, grouped, read, muted and archived by, and its marks.
 */
data class SidebarRow(
    val kind: Kind,
    val title: String,
    val detail: String? = null,
    /** The key the row is pinned and grouped by; null where the sidebar cannot be arranged. */
    val rowKey: String?,
    val conversationId: String?,
    val showsUnread: Boolean,
    val muted: Boolean,
    val draft: String? = null,
    val pinned: Boolean = false,
    /** The group the row is placed in, when it is not pinned. */
    val groupId: String? = null,
    /** The key the row is archived by. */
    val archiveKey: String? = null,
    /** Set when the row is archived: it offers Restore instead of Archive. */
    val archived: DirectoryListedArchive? = null,
    val waiting: Int = 0,
    val needsHuman: Int = 0,
    val pinnable: Boolean = false,
) {
    enum class Kind { CHIEF, PERSON, AGENT, SPACE, GUEST }

    /** The key a Mark read names: Chief's row by "chief", any other by its row or archive key. */
    val readKey: String?
        get() = listOfNotNull(if (kind == Kind.CHIEF) "chief" else null, rowKey, archiveKey)
            .firstOrNull { DirectoryRows.readable(it) }

    /** The key a Mute names; a guest's row cannot be muted. */
    val muteKey: String?
        get() = when (kind) {
            Kind.CHIEF -> "chief"
            Kind.GUEST -> null
            else -> listOfNotNull(rowKey, archiveKey).firstOrNull { DirectoryRows.placeable(it) }
        }

    /** Whether the row can be filed into a group. */
    val placeable: Boolean get() = rowKey?.let { DirectoryRows.placeable(it) } == true

    val offersMarkRead: Boolean get() = showsUnread && readKey != null
    val offersMarkUnread: Boolean get() = !showsUnread && conversationId != null
    val offersNotifications: Boolean get() = conversationId != null
    val offersArchive: Boolean get() = archived == null && archiveKey?.let { DirectoryRows.archivable(it) } == true
    val offersRestore: Boolean get() = archived != null && archiveKey != null

    /** The archive entry's words: a space is archived for you alone. */
    val archiveWords: String get() = if (kind == Kind.SPACE) "Archive for me" else "Archive"
}
