/*
 * Draws the projects page from the model's list load state: a loading row, a warning with a retry
 * action on failure, or, once loaded, a stack of sections in fixed order. The loaded sections read
 * the model directly. anchor turns a key into a Modifier so that a section can later be scrolled
 * to by name.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ManageColumn
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.ProjectsListPage(
    choosing: Boolean,
    model: ProjectsModel,
    anchor: (String) -> Modifier,
    animate: Boolean,
) {
    ManageColumn(
        // Clear of whatever rides on top: the bulk action
        // strip when choosing, room for the flash otherwise.
        Modifier.padding(
            bottom = if (choosing) BULK_ROOM else FLASH_ROOM,
        ),
    ) {
        when (val s = model.list) {
            // Idle and Loading share one row, so nothing blank shows before the first read
            // finishes.
            MemoryLoad.Idle, MemoryLoad.Loading -> MemoryLoadingRow("Reading your projects…")

            is MemoryLoad.Failed ->
                MemoryNote(
                    s.error.message,
                    MemoryNoteTone.WARN,
                    ChiefIcon.ALERT,
                    actionLabel = "Try again",
                ) { model.refresh() }

            is MemoryLoad.Loaded -> {
                val data = s.loaded
                // Read once here and handed to both sections that filter by it.
                val matched = model.matched
                // A failed re-read, shown above what was read before.
                ReadAgainFailed(model.listFailure, "your projects as shown before") { model.refresh() }
                // The "notes" key is the scroll target for the top notes.
                TopNotes(model, anchor("notes"))
                UnfiledLine(model)
                YourProjects(model, data, matched, anchor, animate)
                ChiefSuggests(model, data, matched, anchor, animate)
                BringIn(model)
            }
        }
    }
}
