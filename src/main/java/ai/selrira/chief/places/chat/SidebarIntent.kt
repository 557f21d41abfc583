package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.DirectorySort

/**
 * One sidebar structural update. Every case names the row, section or group it targets ([subject]),
 * and [mapping] can map local group ids in it onto their assigned ids.
 */
sealed class SidebarIntent {
    abstract val subject: String

    data class Move(
        val row: String,
        val to: DirectorySectionKey,
        val before: DirectoryBefore,
        val shown: List<SidebarFlatRow>?,
    ) : SidebarIntent() {
        override val subject: String get() = row
    }

    data class Sort(
        val section: DirectorySectionKey,
        val sort: DirectorySort,
        val shown: List<SidebarFlatRow>?,
    ) : SidebarIntent() {
        override val subject: String get() = section.wire
    }

    /**
     * A SavedView group — create/rename/move/delete.
     */
    data class CreateGroup(
        val group: String,
        val name: String,
        val rows: List<SidebarFlatRow>,
        val before: String?,
        val after: String?,
        val sort: DirectorySort? = null,
    ) : SidebarIntent() {
        override val subject: String get() = group
    }

    data class RenameGroup(val group: String, val name: String) : SidebarIntent() {
        override val subject: String get() = group
    }

    data class MoveGroup(val group: String, val before: String?, val after: String?) : SidebarIntent() {
        override val subject: String get() = group
    }

    data class DeleteGroup(val group: String) : SidebarIntent() {
        override val subject: String get() = group
    }

    data class Archive(val archive: SidebarArchive) : SidebarIntent() {
        override val subject: String get() = archive.key
    }

    data class Restore(val archive: SidebarArchive, val version: String?) : SidebarIntent() {
        override val subject: String get() = archive.key
    }

    /**
     * The sections' [apart] flag; [orgs] selects the org-sections scope instead of the plain sections.
     */
    data class Sections(val apart: Boolean, val orgs: Boolean = false) : SidebarIntent() {
        /**
         * Every Sections intent in one scope shares this fixed subject, whatever its apart flag.
         */
        override val subject: String get() = if (orgs) "org-sections" else "sections"
    }

    /**
     * True for Restore as well as Archive, since both give a non-null archiving.
     */
    val isArchive: Boolean get() = archiving != null

    /** The archive this op stands for, and whether it archives (`true`) or restores. Null for other intents. */
    val archiving: Pair<SidebarArchive, Boolean>?
        get() = when (this) {
            is Archive -> archive to true
            is Restore -> archive to false
            else -> null
        }

    /**
     * The shown rows a Move or Sort carries; empty when it carries none and for other intents.
     */
    val shownRows: List<SidebarFlatRow>
        get() = when (this) {
            is Move -> shown ?: emptyList(); is Sort -> shown ?: emptyList(); else -> emptyList()
        }

    /**
     * This intent with local group ids replaced by the ids [local] maps them to; ids without an entry stay as they are.
     */
    internal fun mapping(local: Map<String, String>): SidebarIntent {
        // With nothing to map, this same instance is returned rather than a copy.
        if (local.isEmpty()) return this
        // A null neighbour stays null, and an id with no entry is kept as is.
        fun map(s: String?): String? = s?.let { local[it] ?: it }
        // Only group section keys are rewritten; other keys come back unchanged. The !! cannot
        // fail, because map returns non-null for a non-null input.
        fun mapKey(k: DirectorySectionKey): DirectorySectionKey = k.groupId?.let { DirectorySectionKey.Group(map(it)!!) } ?: k

        // CreateGroup keeps its own group id and maps only its before and after neighbours.
        // Archive, Restore and Sections carry no group ids, so they pass through as they are.
        return when (val op = this) {
            is Move -> op.copy(to = mapKey(op.to))
            is Sort -> op.copy(section = mapKey(op.section))
            is CreateGroup -> op.copy(before = map(op.before), after = map(op.after))
            is RenameGroup -> op.copy(group = map(op.group)!!)
            is MoveGroup -> op.copy(group = map(op.group)!!, before = map(op.before), after = map(op.after))
            is DeleteGroup -> op.copy(group = map(op.group)!!)
            is Archive, is Restore, is Sections -> op
        }
    }
}

/** A row of a section as a Move or Sort names it: its row key. */
typealias SidebarFlatRow = String
