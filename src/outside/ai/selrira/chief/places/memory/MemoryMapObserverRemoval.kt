/*
 * Unregisters the lifecycle observer from its owner when the Compose effect leaves composition, so
 * it stops receiving events.
 */
package ai.selrira.chief.places.memory

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class MemoryMapObserverRemoval(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
