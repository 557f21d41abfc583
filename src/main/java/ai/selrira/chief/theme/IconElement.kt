package ai.selrira.chief.theme

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser

/** One element of an icon, as Compose paths to draw. */
sealed class IconElement {

    /** A path given as SVG path data, drawn as a stroke with round caps and joins. */
    class P(val d: String) : IconElement()

    /** A path given as SVG path data, drawn with its own stroke width and round caps. */
    class Dots(val d: String, val width: Float) : IconElement()

    /** A path given as SVG path data, drawn as a dashed stroke with the given on and off lengths. */
    class Dashed(val d: String, val on: Float, val off: Float) : IconElement()

    /** A rounded rectangle, as x and y of its upper-left corner, its width and height, and its corner radius. */
    class R(val x: Float, val y: Float, val width: Float, val height: Float, val radius: Float) : IconElement()

    /** A circle, as x and y of its center, and its radius. */
    class C(val x: Float, val y: Float, val radius: Float) : IconElement()

    /** A path given as vector path nodes, drawn as a stroke like [P]. */
    class N(val nodes: List<PathNode>) : IconElement()

    /** The element as a path to draw. */
    fun path(): Path = when (this) {
        is P -> PathParser().parsePathString(d).toPath()
        is Dots -> PathParser().parsePathString(d).toPath()
        is Dashed -> PathParser().parsePathString(d).toPath()
        is N -> PathParser().addPathNodes(nodes).toPath()
        is R -> Path().apply {
            // Width and height become the right and bottom edges. For example, x 3, y 5, width 18,
            // height 14 spans 3,5 to 21,19. Both corner radii are equal, so the corners are
            // circular.
            addRoundRect(RoundRect(Rect(x, y, x + width, y + height), CornerRadius(radius, radius)))
        }
        is C -> Path().apply {
            // A center and a radius give a square box, so the oval is a circle. For example,
            // center 12,12 with radius 4 spans 8,8 to 16,16.
            addOval(Rect(Offset(x, y), radius))
        }
    }
}
