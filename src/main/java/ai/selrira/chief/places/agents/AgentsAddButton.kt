/*
 * Draws a primary-kind ChiefButton labelled "Add" and hands it the add callback; being private,
 * only code in this file can call it.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AgentsAddButton(add: () -> Unit) {
    ChiefButton(add, ButtonKind.PRIMARY, true) {
        Text("Add")
    }
}
