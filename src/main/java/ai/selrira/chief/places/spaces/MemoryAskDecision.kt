package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceMemoryAsk
import ai.selrira.chief.client.places.SpacesApi

/** What the outcome line reads after allowing or declining a memory ask. */
internal class MemoryAskDecision(
    private val allow: Boolean,
    private val api: SpacesApi,
    private val open: SpaceMemoryAsk,
    private val model: SpacesModel,
) {
    suspend operator fun invoke(): String {
        // An allow is held so it can still be undone; the outcome line stays empty then.
        val held = if (allow) api.allowHeld(open.id, "space_memory") else null
        if (held != null) {
            model.holdAsk(open, held, api)
        } else {
            api.decideMemoryAsk(open.id, allow)
        }
        return when {
            held != null -> ""
            allow -> "Allowed. Your memory cap for the space reaches what your agent asked for."
            else -> "Declined. Your memory in the space stays as it was."
        }
    }
}
