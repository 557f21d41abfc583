/*
 * Effect result that removes the given observer from the owner's lifecycle when Compose disposes
 * the effect, so the observer gets no further lifecycle events.
 */
package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class UnderWayLifecycleDisposable(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
