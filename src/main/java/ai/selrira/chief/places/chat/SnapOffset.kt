/*
 * Jumps the shared offset straight to next without animating, and stops any animation already
 * running on that offset.
 */
package ai.selrira.chief.places.chat

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable

class SnapOffset(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val next: Float,
) {
    suspend operator fun invoke() {
        offset.snapTo(next)
    }
}
