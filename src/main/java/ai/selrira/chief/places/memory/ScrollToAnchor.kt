/*
 * Scrolls so that a named anchor's top and bottom are both in view, and does nothing when the key
 * is unknown or the anchor already shows.
 */
package ai.selrira.chief.places.memory

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState

internal suspend fun scrollToAnchor(
    anchors: Map<String, Pair<Float, Float>>,
    key: String,
    scroll: ScrollState,
    inset: Float,
    margin: Float,
    animate: Boolean,
    viewportHeight: MutableFloatState,
) {
    val (top, bottom) = anchors[key] ?: return
    // Skip when it already sits inside the visible band.
    val visTop = scroll.value + inset
    val visBottom = scroll.value + viewportHeight.floatValue
    if (top >= visTop && bottom <= visBottom) return
    // Lands the anchor margin below the inset; with top 900, inset 100 and margin 16 the target is
    // 784, clamped to 0..maxValue.
    val target = (top - inset - margin).toInt().coerceIn(0, scroll.maxValue)
    if (animate) scroll.animateScrollTo(target) else scroll.scrollTo(target)
}
