/*
 * A composable that draws the world place header by handing its inputs to WorldHeader.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldScene

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun WorldPlaceHeaderContent(
    model: WorldModel,
    scene: WorldScene?,
    scope: CoroutineScope,
    export: (WorldScene) -> Unit,
) {
    // Arguments pass through unchanged and in order, including a null scene.
    WorldHeader(
        model,
        scene,
        scope,
        export,
    )
}
