/*
 * Suspends while animating a shared offset to the negative of the open distance.
 */
package ai.selrira.chief.places.chat

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable

class AnimateOpenOffset(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val open: Float,
) {
    suspend operator fun invoke() {
        // The value is negated, so an open of 80f ends at -80f.
        offset.animateTo(-open)
    }
}
