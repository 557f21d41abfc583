/*
 * Supplies Row-scoped button content: one fixed text label drawn in the palette's accent text
 * color.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun adoptDialogChiefManaged(colors: Palette): @Composable RowScope.() -> Unit = {
    Text("Make it Chief-managed", color = colors.accentText)
}
