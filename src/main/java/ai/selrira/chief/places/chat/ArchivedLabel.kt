/*
 * Shows the fixed text "Archived" in the UI type style, tinted with the palette's secondary text
 * color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
fun ArchivedLabel(colors: Palette) {
    ChiefText(
        text = "Archived",
        style = ChiefType.ui,
        color = colors.textSecondary,
    )
}
