/*
 * Draws place icons as rounded-square glyphs holding either one upper-cased letter or a category
 * icon. PlaceGlyph picks the background, corner radius, icon colour and icon size, then hands the
 * icon to PlaceIconView, which strokes each of the icon's paths on a 24-unit grid scaled to the
 * canvas. Each entry point first passes its requested size through Drawing.pre with an allowed
 * range, and all drawing that follows uses the value it returns.
 */
package ai.selrira.chief.places

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.IconElement
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * `LetterGlyph`: a single letter, upper-cased, centred in a rounded
 * `subtle` square.
 */
@Composable
fun LetterGlyph(letter: String, size: Dp = 40.dp) {
    // The text must be exactly one character, so an empty string or a multi-letter string fails
    // this check before anything is drawn.
    pre(letter.length == 1) { "one letter" }
    // This shadows the parameter, so the box and the font sizes below use only the checked size.
    val size = Drawing.pre(size, 32.dp..64.dp) { "a glyph is 32 to 64 points" }
    val colors = Chief.colors
    Box(
        Modifier.size(size).background(colors.subtle, RoundedCornerShape(Tokens.Radius.md)),
        contentAlignment = Alignment.Center
    ) {
        // Type scales with the glyph: a 40-point square gives 16.8 sp text with a 20 sp line
        // height, and a 64-point square gives about 26.9 sp text with a 32 sp line height.
        Text(
            letter.uppercase(),
            color = colors.textSecondary,
            style = ChiefType.uiStrong.text.copy(
                fontSize = (size.value * 0.42f).sp,
                lineHeight = (size.value * 0.5f).sp
            )
        )
    }
}

/**
 * `PlaceGlyph`: a category icon in a rounded square. The square is
 * `subtle` behind secondary text, or `accentSoft` behind accent text when
 * `accent` is set. Glyphs above 48 points get larger corners and a larger icon.
 */
@Composable
fun PlaceGlyph(icon: PlaceIcon, accent: Boolean = false, size: Dp = 40.dp) {
    // Same range as LetterGlyph, so the two glyph kinds can share a layout.
    val size = Drawing.pre(size, 32.dp..64.dp) { "a glyph is 32 to 64 points" }
    val colors = Chief.colors
    // The test is strictly above 48, so a 48-point glyph keeps the medium radius, while a 56-point
    // glyph gets 16-point corners.
    Box(
        Modifier
            .size(size)
            .background(
                if (accent) colors.accentSoft else colors.subtle,
                RoundedCornerShape(if (size > 48.dp) 16.dp else Tokens.Radius.md)
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon size follows the same 48-point threshold as the corners, so the large corners
        // and the large icon always come together.
        PlaceIconView(
            icon,
            color = if (accent) colors.accentText else colors.textSecondary,
            size = if (size > 48.dp) Tokens.Size.iconLarge else Tokens.Size.icon
        )
    }
}

/**
 * `PlaceIconView`: the category icon alone, its paths stroked in one
 * colour on a 24-unit grid scaled to the view.
 */
@Composable
fun PlaceIconView(
    icon: PlaceIcon,
    color: Color,
    size: Dp = Tokens.Size.icon,
    modifier: Modifier = Modifier
) {
    val size = Drawing.pre(size, 12.dp..64.dp) { "an icon is 12 to 64 points" }
    Canvas(modifier.size(size)) {
        // Here this.size is the canvas size in pixels, not the Dp parameter, so a canvas 48 pixels
        // wide gives a factor of 2.
        val factor = this.size.width / 24f
        // Scaling about the origin keeps grid coordinate (0,0) at the canvas's top-left corner.
        withTransform({ scale(factor, factor, pivot = Offset.Zero) }) {
            // Stroke widths are in grid units and are scaled with the path, so 1.75 becomes 3.5
            // pixels at factor 2. Dots take their width from the element, and Dashed uses the
            // element's on and off lengths as the dash pattern.
            icon.paths.forEach { (shape, path) ->
                when (shape) {
                    is IconElement.Dots ->
                        drawPath(
                            path,
                            color,
                            style = Stroke(shape.width, cap = StrokeCap.Round, join = StrokeJoin.Round)
                        )
                    is IconElement.Dashed ->
                        drawPath(
                            path,
                            color,
                            style = Stroke(
                                1.75f,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(shape.on, shape.off)
                                )
                            )
                        )
                    else ->
                        drawPath(
                            path,
                            color,
                            style = Stroke(1.75f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                        )
                }
            }
        }
    }
}
