/*
 * Returns RowScope content showing the fixed label "Close" in the given palette's accentText
 * color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ChatPlainDetailsCloseText(colors: Palette): @Composable RowScope.() -> Unit = {
    Text(
        text = "Close",
        color = colors.accentText,
    )
}
