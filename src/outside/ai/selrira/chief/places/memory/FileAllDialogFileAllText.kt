/*
 * Composable label showing the count in its text, in the palette's accent text colour.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class FileAllDialogFileAllText(private val n: Int, private val colors: Palette) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // For example, n = 3 renders "File all 3".
        Text("File all $n", color = colors.accentText)
    }
}
