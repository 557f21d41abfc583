/*
 * Lays out two actions in a row: a primary button that opens new-space creation, and a link that
 * starts joining by link.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ManageLink
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SpacesListBodyEmptyPanel(spaces: SpacesModel, setJoining: (Boolean) -> Unit) {
    ChiefButton({ spaces.openNew() }, ButtonKind.PRIMARY, true) { Text("Create a space") }
    // This only reports true through setJoining, so the caller owns the joining state.
    ManageLink("Join with a link", onClick = { setJoining(true) })
}
