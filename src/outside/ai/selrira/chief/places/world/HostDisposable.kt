package ai.selrira.chief.places.world

import androidx.compose.runtime.DisposableEffectResult

/**
 * The map host a DisposableEffect releases when Compose disposes it.
 */
class HostDisposable(private val host: WorldMapHost?) : DisposableEffectResult {
    /**
     * With a null host, dispose does nothing.
     */
    override fun dispose() { host?.release() }
}
