/*
 * Declines an invitation with the same model.answer call used to accept, but passing false.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceInvitation

private suspend fun spacesSpaceInvitationLineDecline(model: SpacesModel, invitation: SpaceInvitation) { model.answer(invitation, false) }
