/*
 * On dispose, swaps the host's page handler for worldMapBridgeClear, which ignores every message.
 */
package ai.selrira.chief.places.world

import androidx.compose.runtime.DisposableEffectResult

private class WorldMapBridgeDisposable(
    private val host: WorldMapHost,
) : DisposableEffectResult {
    override fun dispose() = host.setOnPage(worldMapBridgeClear)
}
