package ai.selrira.chief.places.world

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the lifecycle observer when the effect leaves the tree, and hides the model.
 */
class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val model: WorldModel,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before hiding, so no later lifecycle event reaches it.
        owner.lifecycle.removeObserver(observer)
        model.hide()
    }
}
