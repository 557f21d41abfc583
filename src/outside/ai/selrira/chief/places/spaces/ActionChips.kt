/*
 * Draws a chip for each ACTIONS pair in a flow row, marking as selected the one whose value
 * matches the shared state.
 */
package ai.selrira.chief.places.spaces

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** One chip per action; tapping a chip selects that action. */
class ActionChips(private val action: MutableState<String>) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // The click lambda is remembered per state and value, so recomposition reuses it, and a
        // tap stores that value.
        ACTIONS.forEach { (value, label) ->
            TagChip(label, false, selected = action.value == value, onClick = remember(action, value) { { action.value = value } })
        }
    }
}
