/*
 * Tears down page reads on Compose disposal, swapping the host's page callback before the tracked
 * jobs are cancelled.
 */
package ai.selrira.chief.places.memory

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

private class MemoryMapReadsDisposer(
  private val host: MemoryMapHost,
  private val reads: MutableMap<String, Job>,
) : DisposableEffectResult {
  override fun dispose() {
    host.onPage = MemoryMapPageClearer
    // Iterating a copy keeps cancellation apart from the clear that follows.
    reads.values.toList().forEach { it.cancel() }
    reads.clear()
  }
}
