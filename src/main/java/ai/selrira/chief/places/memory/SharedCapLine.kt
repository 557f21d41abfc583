/*
 * Draws one text line of the capability page as a full-width row, with a small muted doc icon
 * leading the text and both centred vertically.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One line on the capability page: a doc glyph and the line's text.
 */
@Composable
internal fun SharedCapLine(line: String, palette: Palette) {
    // Padding is s4 at the sides and 12dp above and below, and s3 separates the icon from the
    // text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Tokens.Space.s4, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the muted colour at the small icon size.
        PlaceIconView(
            PlaceIcon.of(ChiefIcon.DOC),
            palette.textMuted,
            Tokens.Size.iconSmall,
        )
        // weight(1f) gives the text all the width left after the icon and spacing, so a long line
        // wraps inside the row.
        ChiefText(line, ChiefType.ui, palette.text, modifier = Modifier.weight(1f))
    }
}
