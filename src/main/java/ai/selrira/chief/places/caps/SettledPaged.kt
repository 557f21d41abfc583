package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

// Reads the cap's page once it is settled.
suspend fun settledPaged(api: CapsApi, capId: String) =
	api.page(capId)
