/*
 * Shows a People settings row with a chevron that, when tapped, calls open with the given path.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun PeopleItem(path: String, open: (String) -> Unit) {
    // Keyed on path and open, so ManageRow keeps the same click lambda until either changes.
    val openPeople = remember(path, open) { { open(path) } }
    ManageRow(
        title = "People",
        subtitle = "Choose what it answers without asking you",
        trailing = { ManageChevron() },
        onClick = openPeople,
    )
}
