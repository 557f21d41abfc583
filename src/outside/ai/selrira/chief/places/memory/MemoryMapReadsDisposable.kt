/*
 * Compose dispose hook that swaps the page handler for a no-op, then cancels and forgets every
 * tracked read job.
 */
package ai.selrira.chief.places.memory

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

internal class MemoryMapReadsDisposable(
	private val host: MemoryMapHost,
	private val reads: MutableMap<MemoryPageMessage, Job>,
) : DisposableEffectResult {
	override fun dispose() {
		host.onPage = MemoryPageNoop
		reads.values.toList().forEach(Job::cancel)
		reads.clear()
	}
}
