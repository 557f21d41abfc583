/*
 * Removes a lifecycle observer from its owner's lifecycle when the Compose effect holding it is
 * disposed.
 */
package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Other observers on this lifecycle stay attached.
        owner.lifecycle.removeObserver(observer)
    }
}
