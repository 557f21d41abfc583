package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

// Reads the cap's hand-over for sharing.
suspend fun shareRead(api: CapsApi, capId: String) =
	api.handOver(capId)
