/*
 * Groups what is shown for an opened participant row. The space name, scope and machine may each
 * be null.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.CollaborationResource
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.CollaborationScope

data class UnderWayOpened(
    val row: CollaborationParticipant,
    val spaceName: String?,
    val audience: CollaborationScope?,
    val machine: String?,
    val resources: List<CollaborationResource>
)
