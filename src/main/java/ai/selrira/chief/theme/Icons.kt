package ai.selrira.chief.theme

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Draws a Chief glyph, laid out on a 24-unit grid, at the given size, in the given color, with the given line weight. */
@Composable
fun ChiefIconView(
    icon: ChiefIcon,
    color: Color,
    iconSize: Dp = Tokens.Size.icon,
    strokeWidth: Float = 1.75f,
    modifier: Modifier = Modifier,
) {
    val side = Drawing.pre(iconSize, 12.dp..64.dp) { "an icon is 12 to 64 points" }
    val weight = Drawing.pre(strokeWidth, 1f..3f) { "an icon's line is 1 to 3 on its grid" }

    Canvas(modifier = modifier.size(side)) {
        // This maps the 24-unit grid onto the canvas: a 48-pixel side gives a scale of 2.
        val gridScale = size.width / 24f
        // The pivot at the origin keeps grid point 0,0 at the top-left; a centered pivot would
        // shift the glyph.
        scale(gridScale, pivot = Offset.Zero) {
            for ((element, path) in icon.paths) {
                // Widths and dash lengths are in grid units and scale with the path, so a weight
                // of 1.75 draws 3.5 pixels at scale 2. Dots ignore the weight argument.
                val style = when (element) {
                    is IconElement.Dashed -> Stroke(
                        width = weight,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(element.on, element.off)),
                    )
                    is IconElement.Dots -> Stroke(width = element.width, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    else -> Stroke(width = weight, cap = StrokeCap.Round, join = StrokeJoin.Round)
                }
                drawPath(path, color, style = style)
            }
        }
    }
}

/** The mark: an arc in the accent color and a dot in the text color, on a 64-unit grid. */
@Composable
fun HaloMark(
    markSize: Dp = 26.dp,
    modifier: Modifier = Modifier,
) {
    val side = Drawing.pre(markSize, 12.dp..128.dp) { "the mark is 12 to 128 points" }
    val colors = Chief.colors
    // With no keys, the arc is parsed once for as long as this call stays in composition.
    val arc = remember {
        // The arc of the mark, parsed once.
        PathParser().parsePathString("M34.76 16.34A15.9 15.9 0 1 0 46.94 26.56").toPath()
    }

    Canvas(modifier = modifier.size(side)) {
        // The mark has its own 64-unit grid, so 32,32 is its middle.
        scale(size.width / 64f, pivot = Offset.Zero) {
            drawPath(
                arc,
                color = colors.accent,
                style = Stroke(width = 6.6f, cap = StrokeCap.Round),
            )
            drawCircle(colors.text, radius = 6f, center = Offset(32f, 32f), style = Fill)
        }
    }
}
