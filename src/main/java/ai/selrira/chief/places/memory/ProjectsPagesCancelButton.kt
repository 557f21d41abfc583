/*
 * Passes the fixed label "Cancel" to ButtonText, and can be called only from inside a RowScope.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ProjectsPagesCancelButton() {
    ButtonText(text = "Cancel")
}
