package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Chief-calls: loads the callable caps. */
suspend fun loadCalls(api: CapsApi) = CapsModel.attempt { api.callable() }
