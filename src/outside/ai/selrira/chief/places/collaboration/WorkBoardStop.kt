/*
 * Sets the opened row's privacy to the chosen audience through the API. It reloads spaces only
 * when none is followed.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.collaboration

suspend fun workBoardStop(
    api: ChiefApi,
    opened: UnderWayOpened,
    audience: CollaborationScope,
    space: UnderWayFollow?,
    spaces: UnderWaySpaces,
    model: CollaborationModel,
) {
    api.collaboration.privacy(opened.row.id, null, audience)
    // take passes at most the model's first 24 spaces, or fewer when the list is shorter.
    if (space == null) spaces.readAll(api, model.spaces.take(24))
}
