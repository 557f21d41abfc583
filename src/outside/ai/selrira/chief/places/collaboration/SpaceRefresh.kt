/*
 * Refreshes owners' pictures in a space's shared conversation; other scopes, a null people map or
 * no owners do nothing.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.PicturePlace
import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.places.PeopleMap

suspend fun spaceRefresh(model: CollaborationModel, people: PeopleMap?, owners: List<CollaborationParticipant>, api: ChiefApi) {
    val space = model.scope as? CollaborationScope.Space ?: return
    if (people != null && owners.isNotEmpty()) {
        // Pictures are placed under a conversation place built from the space's shared id.
        people.refresh(api.pictures, PicturePlace("conversation", space.sharedId), owners)
    }
}
