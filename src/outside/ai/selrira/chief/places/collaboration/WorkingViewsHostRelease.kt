/*
 * Effect result whose dispose releases the host, if there is one.
 */
package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.DisposableEffectResult

internal class WorkingViewsHostRelease(val host: WorkingViewsHost?) : DisposableEffectResult {
    override fun dispose() {
        host?.release()
    }
}
