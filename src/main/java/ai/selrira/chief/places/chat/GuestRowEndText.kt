/*
 * Renders the words "End access" inside a row, in the UI type style and the palette's danger
 * color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class GuestRowEndText(
    private val colors: Palette,
) {
    @Composable
    operator fun RowScope.invoke() =
        ChiefText("End access", ChiefType.ui, colors.danger)

}
