/*
 * Renders a space item's co-ownership line from the first of its owners that has overlaps.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.CollaborationParticipant
import androidx.compose.runtime.Composable

/** Resolves co-ownership for a space item through its owner. */
@Composable
fun SpaceOverlapLine(itemId: String, byItem: Map<String, List<CollaborationParticipant>>, model: CollaborationModel) {
    // The lookup lowercases the id; with no owners, peers stay null and OverlapLine gets null.
    val owners = byItem[itemId.lowercase()] ?: emptyList()
    val peers = owners.firstNotNullOfOrNull { model.overlaps[it.id] }
    OverlapLine(peers?.let { UnderWayWords.alsoInYourWork(it) })
}
