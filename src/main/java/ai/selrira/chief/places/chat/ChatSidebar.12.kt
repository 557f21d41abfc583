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

// Arrange mode for one sidebar section: the section's sort menu, then every
// placeable row as a draggable line with its own buttons.
@Composable
fun ArrangeSection(
    model: ChatModel,
    directory: Directory,
    section: DirectorySectionKey,
    extra: @Composable (String) -> Unit = {},
) {
    SectionSortMenu(model, section)
    // Only placeable rows are listed, and this filtered list is what the item buttons receive, so
    // an index here counts positions among placeable rows, not among all rows of the section.
    val rows = model.sectionRows(section).filter { DirectoryRows.placeable(it) }
    rows.forEachIndexed { index, entry ->
        SidebarDragRow(model, entry, section, DirectoryBefore.Before(entry)) {
            ArrangeLine(
                titleOf(directory, entry),
                indent = section.groupId != null,
            ) {
                ArrangeSectionItemButtons(index, model, entry, section, rows, extra)
            }
        }
    }
}

/**
 * Offers the three sort modes for one section, marking the active one.
 */
@Composable
fun SortChoices(chat: ChatModel, section: DirectorySectionKey, onPicked: () -> Unit) {
    listOf(
        DirectorySort.RECENT to "Recent",
        DirectorySort.AZ to "A\u2013Z",
        DirectorySort.MANUAL to "Manual",
    ).forEach { (value, label) ->
        val lambda: @Composable () -> Unit = { ButtonText(label) }
        // The menu is closed before the sort is applied; a pick always does both, even when the
        // chosen sort is already active.
        val lambda2: () -> Unit = { onPicked(); chat.sort(section, value) }
        // Check mark next to the currently active sort.
        val lambda3: (@Composable () -> Unit)? = {
            if (chat.sortOf(section) == value) ButtonText("\u2713")
        }
        DropdownMenuItem(
            text = lambda,
            onClick = lambda2,
            trailingIcon = lambda3,
        )
    }
}
