/*
 * Accepts an invitation by answering it with true through the model.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceInvitation

private suspend fun spacesSpaceInvitationLineAccept(model: SpacesModel, invitation: SpaceInvitation) { model.answer(invitation, true) }
