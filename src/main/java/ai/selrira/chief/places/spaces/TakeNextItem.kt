package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceBoardApi

// Ask your Chief to take the next item on the space's board.
internal suspend fun SpaceBoardApi.takeNextItem(space: String): String {
    val claim = chiefTakeNext(space)
    // Fall back to a fixed message when the claim has no words.
    return claim.words ?: "Your Chief could not take the next item now."
}
