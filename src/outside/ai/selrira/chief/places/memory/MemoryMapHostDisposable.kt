/*
 * Compose dispose hook that releases the host, if any, swallowing only errors the boundary
 * contains.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.Boundary
import androidx.compose.runtime.DisposableEffectResult

internal class MemoryMapHostDisposable(
	private val host: MemoryMapHost?,
) : DisposableEffectResult {
	override fun dispose() {
		try {
			host?.release()
		} catch (error: Throwable) {
			if (!Boundary.contains(error)) throw error
		}
	}
}
