/*
 * Forwards the chosen same-person answer for the guest in the space to
 * SpacesModel.answerSamePerson unchanged.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.GuestSamePerson
import ai.selrira.chief.client.places.SpaceGuest

internal suspend fun guestSamePersonAnswerAction(
    spaces: SpacesModel,
    space: String,
    guest: SpaceGuest,
    answer: GuestSamePerson.Answer,
) {
    spaces.answerSamePerson(space, guest, answer)
}
