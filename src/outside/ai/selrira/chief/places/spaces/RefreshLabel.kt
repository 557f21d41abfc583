/*
 * Draws the fixed label Refresh conversation for the refresh action, in the ui type style and the
 * palette's main text color.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/**
 * The `Refresh conversation` action's label, set in `ChiefType.ui`.
 */
internal class RefreshLabel(val colors: Palette) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChiefText("Refresh conversation", type = ChiefType.ui, color = colors.text)
    }
}
