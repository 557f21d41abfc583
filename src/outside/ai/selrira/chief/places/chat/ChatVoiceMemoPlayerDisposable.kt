/*
 * Releases the voice memo player when its Compose effect is disposed, removing the lifecycle
 * observer before closing the player.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** DisposableEffect#dispose: no suspend. */
internal class ChatVoiceMemoPlayerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: VoiceMemoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        try {
            player.close()
        } catch (e: Throwable) {
            // A contained failure from close is swallowed without Boundary.workEnded, unlike the
            // capture teardown; other throwables are rethrown.
            when {
                !Boundary.contains(e) -> throw e
            }
        }
    }
}
