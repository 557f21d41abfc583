/*
 * Renders the fixed label "Open Work board" in the plain UI type style, not the strong one, using
 * the palette's normal text colour.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/**
 * Files: ChatSidebar.kt
 * Functions: SidebarRowMenu(...)
 */
@Composable
private fun OpenWorkBoardText(colors: Palette) {
    ChiefText(
        text = "Open Work board",
        style = ChiefType.ui,
        color = colors.text,
    )
}
