/*
 * Draws the "…" button on a sidebar section header and the dropdown of that section's sort
 * choices. One remembered flag drives the menu. The button sets it true, and dismissing the menu
 * or picking a choice sets it false.
 */
package ai.selrira.chief.places.chat
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectoryRows
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.DirectorySort
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Left out of the build: a repeat of SectionSortMenu (ChatSidebar.kt), cut from ChatSidebar.12.kt.
// The "…" control on a sidebar section header, opening the section's sort choices.
@Composable
fun SectionSortMenu(model: ChatModel, section: DirectorySectionKey, settings: Boolean = false) {
    // Keyed on section, so a header for a different section starts with the menu closed.
    val open = remember(section) { mutableStateOf(false) }
    Box {
        // With settings true the button is announced as sidebar settings, otherwise as sort.
        ChiefIconButton(
            icon = Icon.MOREH,
            modifier = Modifier.semantics { contentDescription = if (settings) "Sidebar settings" else "Sort" },
            onClick = { open.value = true },
            buttonModifier = Modifier.height(24.dp).widthIn(min = 24.dp).padding(horizontal = 6.dp),
        )
        ChiefDropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
        ) {
            // Closing on pick means a choice also dismisses the menu.
            SortChoices(model, section, onPicked = { open.value = false })
        }
    }
}

