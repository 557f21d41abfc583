/*
 * Supplies a row-scoped composable that shows the label "Discard" in the UI type style and the
 * secondary text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class DraftCardDiscardLabel(private val colors: Palette) {
    val content: @Composable RowScope.() -> Unit = {
        ChiefText("Discard", ChiefType.ui, colors.textSecondary)
    }
}
