/*
 * Provides row-slot content that shows a "Continue" label in the palette's accent text color.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PasteCodeContinueLabel(
    private val colors: Palette,
) : @Composable RowScope.() -> Unit {
    @Composable
    override operator fun invoke(itInvokeArg: RowScope) {
        Text(
            text = "Continue",
            color = colors.accentText,
        )
    }
}
