/*
 * Supplies Row-scoped button content: one fixed text label drawn in the palette's secondary text
 * color.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun adoptDialogNotNow(colors: Palette): @Composable RowScope.() -> Unit = {
    Text("Not now", color = colors.textSecondary)
}
