/*
 * Releases the held follow when Compose disposes the effect that returned this result.
 */
package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.DisposableEffectResult

internal class UnderWayFollowDisposable(private val follow: UnderWayFollow) : DisposableEffectResult {
    override fun dispose() {
        follow.release()
    }
}
