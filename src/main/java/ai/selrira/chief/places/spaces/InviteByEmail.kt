package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

/** Invites someone by email; the invite key is capped at 200 characters. */
suspend fun inviteByEmail(api: SpacesApi, space: String, email: String, key: String, index: Int) {
    // Suffixed by position, not address: key "k", index 2 gives "k-e2".
    api.invite(space, email, "$key-e$index".take(200))
}
