/*
 * Carries one space's under-way view, as everythingUnderWay fills it: waiting and held board
 * items, current register rows and overlap labels; working() adds held items to older rows still
 * active at a given moment.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.contract.pre

internal data class UnderWaySection(
    val id: String,
    val name: String,
    val waiting: List<BoardItem>,
    val now: List<BoardItem>,
    val older: List<CollaborationParticipant>,
    val available: Boolean,
    val overlaps: Map<String, String>,
    val repositories: List<String> = emptyList(),
    val olderToRead: Boolean = false,
) {
    init {
        // An empty id or name fails construction through pre, so no section exists without both.
        pre(id.isNotEmpty() && name.isNotEmpty()) { "a space, named" }
    }

    /** Items held now plus the older work still active at [epochMillis]. */
    fun working(epochMillis: Long): Int = now.size + older.count { it.active(epochMillis) }
}
