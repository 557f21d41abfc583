/*
 * Holds the shared easing curves and a rise distance used by the live motion. The flip curve
 * starts steeply and settles slowly, while easeOut and easeInOut use the CSS ease-out and
 * ease-in-out control points.
 */
package ai.selrira.chief.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.dp

// === Motion: the flip =====================================================

object LiveMotion {
    val ARRIVE_RISE = 6.dp

    // The flip curve: the content swap and list placement ease along it.
    val flip: CubicBezierEasing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

    // The non-overshooting curves.
    val easeOut: CubicBezierEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    val easeInOut: CubicBezierEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

}
