/*
 * Releases the host, if any, when the Compose effect is disposed; errors Boundary.contains accepts
 * are swallowed, others rethrown.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.Boundary
import androidx.compose.runtime.DisposableEffectResult

private class MemoryMapHostRelease(private val host: MemoryMapHost?) : DisposableEffectResult {
  override fun dispose() {
    try {
      host?.release()
    } catch (e: Throwable) {
      if (!Boundary.contains(e)) throw e
    }
  }
}
