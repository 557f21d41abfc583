/*
 * Shows the fixed text "Move to group" in the UI type style, using the palette's main text color
 * rather than a secondary one.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
fun MoveToGroupLabel(colors: Palette) {
    ChiefText(
        text = "Move to group",
        style = ChiefType.ui,
        color = colors.text,
    )
}
