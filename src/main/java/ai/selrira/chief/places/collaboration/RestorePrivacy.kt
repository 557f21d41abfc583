package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.collaboration

/**
 * Sets the participant back to non-private for the selected scope.
 */
internal suspend fun restoreAction(
    api: ChiefApi,
    id: String,
    selected: CollaborationScope,
) {
    run {
        // Only the remote call happens here; the model is not updated, so callers must refresh it.
        api.collaboration.privacy(
            contextId = id,
            isPrivate = false,
            scope = selected,
        )
    }
}
