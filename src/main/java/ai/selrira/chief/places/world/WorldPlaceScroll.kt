package ai.selrira.chief.places.world

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow

/**
 * Never returns on its own; snapshotFlow emits only when the offset changes.
 */
internal suspend fun worldPlaceScroll(scroll: ScrollState, model: WorldModel) {
    // every scroll position is recorded on the model
    snapshotFlow { scroll.value }.collect(WorldPlaceScrollCollector(model))
}
