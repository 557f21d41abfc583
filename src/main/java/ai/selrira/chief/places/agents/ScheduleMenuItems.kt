/*
 * Lists one dropdown item for each schedule; picking one stores its id in editText and closes the
 * menu by clearing choosingWhen.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable private fun ColumnScope.ScheduleMenuItems(
    colors: Palette,
    editText: MutableState<String>,
    choosingWhen: MutableState<Boolean>,
) {
    // Each entry is an id and title pair: the title is shown, and the id is what gets stored.
    schedules.forEach { (id, title) ->
        DropdownMenuItem(
            text = { ScheduleMenuItemText(title, colors) },
            onClick = {
                editText.value = id
                choosingWhen.value = false
            },
        )
    }
}
