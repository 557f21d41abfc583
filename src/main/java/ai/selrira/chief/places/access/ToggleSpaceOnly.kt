package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessPerson

/** Sets the person's space-only flag to the opposite of [marked]. */
suspend fun toggleSpaceOnly(
    model: AccessModel,
    api: ChiefApi,
    person: AccessPerson,
    marked: Boolean,
) {
    // marked is the current state, so the new value is its negation.
    model.setSpaceOnly(api, person, !marked)
}
