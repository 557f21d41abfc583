/*
 * Gives ButtonText the fixed label "Add a project"; callers must supply a RowScope receiver.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ProjectsPagesAddProjectButton() {
    ButtonText(text = "Add a project")
}
