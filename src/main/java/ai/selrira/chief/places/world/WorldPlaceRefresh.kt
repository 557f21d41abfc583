package ai.selrira.chief.places.world

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.delay

internal suspend fun worldPlaceRefresh(owner: LifecycleOwner, model: WorldModel) {
    // the interval fetch happens only while the lifecycle says live
    while (true) {
        // The first load comes after a full 20 seconds; a tick while stopped is skipped, not
        // queued.
        delay(20_000)
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            model.load()
        }
    }
}
