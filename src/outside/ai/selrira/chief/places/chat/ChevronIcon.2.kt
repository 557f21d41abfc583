/*
 * Draws the chevron icon at a fixed 12 dp size, tinted with the palette's muted text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun ChevronIcon(colors: Palette) {
    ChiefIconView(
        icon = ChiefIcon.CHEVRON,
        tint = colors.textMuted,
        size = 12.dp,
    )
}
