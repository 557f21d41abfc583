/*
 * Supplies a row-scoped composable that shows the label "Discard all drafts" in the UI type style
 * and secondary text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class DiscardAllLabel(private val colors: Palette) {
    val content: @Composable RowScope.() -> Unit = {
        ChiefText("Discard all drafts", ChiefType.ui, colors.textSecondary)
    }
}
