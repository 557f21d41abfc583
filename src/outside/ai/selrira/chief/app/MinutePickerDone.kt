/*
 * Shows a Done label in the accent-text color, with the same RowScope content shape as its Cancel
 * counterpart.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class MinutePickerDone(private val colors: Palette) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Done", color = colors.accentText)
    }
}
