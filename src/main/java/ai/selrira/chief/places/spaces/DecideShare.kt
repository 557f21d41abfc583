/*
 * Asks the space model to apply a Decide share change with false for one person.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceShareLink

internal suspend fun declineWaiting(
  model: SpacesModel,
  space: String,
  person: SpaceShareLink.Person,
) {
  model.changeShare(space, SpacesModel.ShareChange.Decide(person, false), true)
}
