package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Held: loads the held caps. */
suspend fun loadHeld(api: CapsApi) = CapsModel.attempt { api.held() }
