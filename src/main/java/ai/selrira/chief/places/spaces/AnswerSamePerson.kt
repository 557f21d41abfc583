package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.GuestSamePerson
import ai.selrira.chief.client.places.SpaceGuest
import ai.selrira.chief.client.places.SpacesApi

/**
 * Answer a "is this the same person?" question about [guest]. Returns the
 * engine's note, or the answer's label when there is none.
 */
internal suspend fun answerSamePerson(
    api: SpacesApi,
    space: String,
    guest: SpaceGuest,
    question: String,
    answer: GuestSamePerson.Answer,
): String = api.guests.samePerson(space, guest.guestId, question, answer.id) ?: answer.label
