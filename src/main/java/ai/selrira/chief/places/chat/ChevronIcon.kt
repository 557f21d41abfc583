/*
 * Draws the chevron glyph at a fixed 12dp in the palette's muted text colour, rotated 180 degrees
 * so it points the opposite way from how the glyph is drawn.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
@Composable
private fun ChevronIcon(colors: Palette) {
    ChiefIconView(
        icon = ChiefIcon.CHEVRON,
        tint = colors.textMuted,
        size = 12.dp,
        modifier = Modifier.rotate(180f),
    )
}
