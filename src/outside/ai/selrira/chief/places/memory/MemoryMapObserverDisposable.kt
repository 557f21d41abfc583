/*
 * Compose dispose hook that removes the observer from its owner's lifecycle, so it receives no
 * further events after disposal.
 */
package ai.selrira.chief.places.memory

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MemoryMapObserverDisposable(
	private val owner: LifecycleOwner,
	private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
	override fun dispose() {
		owner.lifecycle.removeObserver(observer)
	}
}
