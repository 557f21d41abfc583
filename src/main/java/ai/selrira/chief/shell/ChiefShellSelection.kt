package ai.selrira.chief.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/**
 * The content is keyed to the selection, so a new place starts a fresh page and the old one is disposed.
 */
@Composable
fun ChiefShellSelection(
    selection: Place,
    page: @Composable (Place) -> Unit,
) {
    // Selecting the same place again keeps its page and state.
    key(selection) { page(selection) }
}
