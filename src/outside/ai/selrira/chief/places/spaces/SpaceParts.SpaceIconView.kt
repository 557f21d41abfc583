/*
 * Draws a SpaceIcon as tinted strokes on a Compose canvas. The requested size goes through
 * Drawing.pre with a 12 to 64 dp range, the canvas takes the returned size, and every path in
 * icon.paths is scaled from a 24-unit box to fill it.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.TypeStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant

/** A `SpaceIcon` drawn with round caps/joins at 1.75 in a 24-unit box. */
@Composable
internal fun SpaceIconView(icon: SpaceIcon, tint: Color, iconSize: Dp = Tokens.Size.icon) {
    val checkedSize = Drawing.pre(iconSize, 12.dp..64.dp) { "an icon is 12 to 64 points" }

    // Modifier.size with one value makes the canvas square, so the width alone can set the scale.
    Canvas(modifier = Modifier.size(checkedSize)) {
        // size.width is in pixels, so screen density is included: a 24.dp icon at density 2 is 48
        // px wide, giving a factor of 2.
        val factor = size.width / 24f

        // Scaling about Offset.Zero keeps each path's origin at the top-left corner; the default
        // pivot is the centre, which would shift the drawing.
        withTransform({ scale(factor, factor, Offset.Zero) }) {
            // Inside the loop, icon names one path and shadows the parameter.
            for (icon in icon.paths) {
                // The stroke width is applied inside the transform, so it scales too: at factor 2
                // the 1.75-unit line is 3.5 px wide.
                drawPath(
                    path = icon,
                    color = tint,
                    style = Stroke(
                        width = 1.75f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
    }
}

