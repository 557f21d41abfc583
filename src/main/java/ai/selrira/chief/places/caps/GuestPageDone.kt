package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Guest page: fetches the cap's guest page. */
suspend fun guestPageDone(api: CapsApi, capId: String) = api.guestPage(capId)
