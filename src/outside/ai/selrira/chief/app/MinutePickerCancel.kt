/*
 * Shows a Cancel label in the palette's secondary text color, shaped as RowScope content so it
 * fits row-laid slots.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class MinutePickerCancel(private val colors: Palette) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Cancel", color = colors.textSecondary)
    }
}
