package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.places.SpacesApi

/** Cancels an allow that is still held. */
internal class UndoHeldAsk(
    private val api: SpacesApi,
    private val allow: HeldAllow,
) {
    suspend operator fun invoke() {
        api.undoHeld(allow)
    }
}
