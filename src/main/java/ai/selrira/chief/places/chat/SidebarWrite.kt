/*
 * One sidebar write: an operation id, exactly one change from a sealed set of cases, and a
 * DirectoryExpected value sent alongside it.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroupRow

import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectoryExpected
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.DirectorySort

data class SidebarWrite(val operationId: String, val change: Change, val expected: DirectoryExpected) {

    sealed class Change {
        data class Move(val group: String, val before: String?, val after: String?) : Change()
        data class Rename(val group: String, val name: String) : Change()
        data class Delete(val group: String) : Change()
        /**
         * Create carries the new name, its starting rows, optional before and after keys and an
         * optional sort.
         */
        data class Create(
            val name: String,
            val rows: List<DirectoryGroupRow>,
            val before: String?,
            val after: String?,
            val sort: DirectorySort?,
        ) : Change()
        /**
         * Row names one row with its section, a DirectoryBefore value, an optional shown list and
         * an optional expected version.
         */
        data class Row(
            val row: String,
            val section: DirectorySectionKey,
            val before: DirectoryBefore,
            val shown: List<String>?,
            val expectedVersion: String?,
        ) : Change()
        data class Sort(val section: DirectorySectionKey, val sort: DirectorySort, val shown: List<String>?) : Change()
        data class Sections(val apart: Boolean, val orgs: Boolean) : Change()
    }
}
