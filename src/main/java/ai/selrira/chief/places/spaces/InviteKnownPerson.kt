package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Invites a known person to a space; the invite key is capped at 200 characters. */
suspend fun inviteKnownPerson(api: SpacesApi, space: String, person: String, key: String) {
    // The person suffix keeps each invitee's key distinct; truncation cuts from the end first.
    api.inviteKnown(space, person, "$key-$person".take(200))
}
