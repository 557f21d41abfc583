package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/**
 * Add a held cap for the given url under the given label, and return what the network
 * answers.
 */
suspend fun addHeldDone(api: CapsApi, url: String, label: String) = api.addHeld(url, label)
