/*
 * Composable label reading Withdraw, drawn in the palette's danger colour, taking a RowScope so it
 * can be called from row content.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class LineRowWithdrawText(private val colors: Palette) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Withdraw", color = colors.danger)
    }
}
