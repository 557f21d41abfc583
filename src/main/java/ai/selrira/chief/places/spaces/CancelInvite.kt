package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceInvite

/*
 * Cancels the given invite to the space.
 */
internal suspend fun cancelInvite(
  model: SpacesModel,
  invite: SpaceInvite,
  space: String,
) {
  // Argument order differs from this function: model.cancel takes invite first.
  model.cancel(invite, space, true)
}
