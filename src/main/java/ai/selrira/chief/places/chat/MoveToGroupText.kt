/*
 * Renders the fixed label "Move to group" in the strong UI type style and the palette's normal
 * text colour, for SidebarRowMenu.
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
private fun MoveToGroupText(colors: Palette) {
    ChiefText(
        text = "Move to group",
        style = ChiefType.uiStrong,
        color = colors.text,
    )
}
