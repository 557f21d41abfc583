package ai.selrira.chief.places.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Brings the row back to rest. */
internal suspend fun resetSwipeOffset(offset: Animatable<Float, AnimationVector1D>) {
    // This suspends until the row settles or the animation is cancelled.
    offset.animateTo(0f)
}
