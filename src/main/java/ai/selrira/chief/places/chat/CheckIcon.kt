/*
 * Draws the check mark glyph at the theme's small icon size, tinted with the palette's accent text
 * colour, for SidebarRowMenu.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.runtime.Composable

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
@Composable
private fun CheckIcon(colors: Palette) {
    ChiefIconView(
        icon = ChiefIcon.CHECK,
        tint = colors.accentText,
        size = Tokens.Size.iconSmall,
    )
}
