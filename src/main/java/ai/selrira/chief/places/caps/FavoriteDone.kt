package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Favorites: sets or clears the favorite mark on a cap. */
suspend fun favoriteDone(api: CapsApi, capId: String, on: Boolean) = api.favorite(capId, on)
