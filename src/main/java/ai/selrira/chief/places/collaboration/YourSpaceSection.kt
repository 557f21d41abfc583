package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.contract.pre

/** The Collaboration page's your-space section: the space's board items in four
 *  states, and [work], the participants at work on each item, keyed by the item's id.
 *  Values, not widgets: the section's only decision is its reconciliation
 *  ([yourSpaceUnderWay] carries the postcondition), and the composable renders these
 *  lists. */
data class YourSpaceSection(
    val spaceId: String,
    val now: List<BoardItem>,
    val ready: List<BoardItem>,
    val waiting: List<BoardItem>,
    val done: List<BoardItem>,
    val work: Map<String, List<CollaborationParticipant>>,
) {
    /**
     * Runs on every construction, copy() included, so no section has an empty space id.
     */
    init {
        pre(spaceId.isNotEmpty()) { "a space" }
    }
}
