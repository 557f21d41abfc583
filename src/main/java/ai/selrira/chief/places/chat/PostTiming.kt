package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import kotlinx.serialization.json.JsonObject

// Errors from the perf report are ignored.
private suspend fun ChiefApi.postTiming(body: JsonObject) {
    try {
        // Only ChiefError is swallowed; any other exception still reaches the caller.
        owner.post("/perf", body, 10L)
    } catch (_: ChiefError) {
    }
}
