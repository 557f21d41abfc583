package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceShareLink

/**
 * Decide this person's request at the share link — calls
 * `spaces.changeShare(space, SpacesModel.ShareChange.Decide(request, true), true)`.
 */
suspend fun letIn(spaces: SpacesModel, space: String, request: SpaceShareLink.Person) {
    // member = true here, so this call always admits the person and never declines.
    spaces.changeShare(space = space, change = SpacesModel.ShareChange.Decide(request = request, member = true), refresh = true)
}
