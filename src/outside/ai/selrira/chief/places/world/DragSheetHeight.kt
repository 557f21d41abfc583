package ai.selrira.chief.places.world

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Moves the sheet height by one drag delta, kept between [low] and [high].
 */
suspend fun dragSheetHeight(height: Animatable<Dp, AnimationVector1D>, density: Density, low: Dp, high: Dp, delta: Float) {
    // The delta is in pixels and subtracted, so a negative delta grows the sheet: -30px at density
    // 2 adds 15dp.
    val next = (height.value - with(density) { delta.toDp() }).coerceIn(low, high)
    height.snapTo(next)
}
