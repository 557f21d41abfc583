package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

// Re-reads the cap's page.
suspend fun rereadPaged(api: CapsApi, capId: String) =
	api.page(capId)
