/*
 * Draws a QR bitmap full screen inside a BoxWithConstraints. It works out one square size from the
 * constraints, centres the image above its title, and puts a close button over the top-end corner.
 * The same size sets both the image and the title's maximum width, so the text never grows wider
 * than the code. The close button only calls the supplied close callback, and hiding the screen is
 * left to the caller.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign

/** The full-screen code: the largest square that fits, its title beneath, and a close button. */
@Composable
internal fun BoxWithConstraintsScope.QRFullScreenContent(
    close: () -> Unit,
    bitmap: ImageBitmap,
    title: String,
    ink: Color,
) {
    run {
        // The outer scope gets a name so its constraints and its align are used explicitly. For
        // example, with maxWidth 400, maxHeight 800, QR_FULL_ROOM 120 and S7 16, the result is
        // min(400, 680) − 32 = 368. On very small screens coerceAtLeast can make the square larger
        // than the space available.
        val scope = this@QRFullScreenContent
        // Largest square that leaves room for the title and margins, never below QR_SIZE.
        val qrSize = minOf(scope.maxWidth, scope.maxHeight - QR_FULL_ROOM)
            .minus(Tokens.Space.S7 * 2)
            .coerceAtLeast(QR_SIZE)
        Column(
            modifier = scope.run { Modifier.align(Alignment.Center) }.padding(Tokens.Space.S5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S5),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // FilterQuality.None scales with nearest-neighbour sampling, so the module edges stay
            // sharp instead of blurring. contentDescription is null, so accessibility services
            // skip the image itself.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(qrSize),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,
            )
            // Capped at the code's width and two lines, a long title wraps or is cut short instead
            // of widening the column.
            ChiefText(
                text = title,
                style = ChiefType.heading.at(22.0f),
                color = ink,
                modifier = Modifier.widthIn(max = qrSize),
                maxLines = 2,
                textAlign = TextAlign.Center,
            )
        }
        // Declared after the Column, so it is drawn on top of it. Its target size gives a touch
        // area larger than the icon, and "Close" is given both as the click label and as the
        // content description.
        Box(
            modifier = scope
                .run { Modifier.align(Alignment.TopEnd) }
                .padding(Tokens.Space.S2)
                .size(Tokens.Size.target)
                .clickable(
                    onClickLabel = "Close",
                    role = Role.Button,
                    onClick = close,
                )
                .semantics { contentDescription = "Close" },
            contentAlignment = Alignment.Center,
        ) {
            // Uses the same ink colour as the title.
            ChiefIconView(
                ChiefIcon.CLOSE,
                ink,
                Tokens.Size.iconLarge
            )
        }
    }
}
