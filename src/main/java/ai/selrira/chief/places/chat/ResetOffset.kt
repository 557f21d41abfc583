/*
 * Suspends while animating the shared offset back to zero, the value the open action moves away
 * from.
 */
package ai.selrira.chief.places.chat

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable

class ResetOffset(
    private val offset: Animatable<Float, AnimationVector1D>,
) {
    suspend operator fun invoke() {
        offset.animateTo(0f)
    }
}
