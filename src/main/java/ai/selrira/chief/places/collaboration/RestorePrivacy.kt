package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.collaboration

/**
 * Sets the participant back to non-private for the selected scope.
 */
class RestorePrivacy(
    private val api: ChiefApi,
    private val id: String,
    private val selected: CollaborationScope,
) {
    suspend fun run() {
        // Only the remote call happens here; the model is not updated, so callers must refresh it.
        api.collaboration.privacy(
            participantId = id,
            private = false,
            expectedScope = selected,
        )
    }
}
