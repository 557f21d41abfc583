/*
 * Draws a chip for each ASKERS pair in a flow row, marking as selected the one whose value matches
 * the shared state.
 */
package ai.selrira.chief.places.spaces

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** One chip per asker; tapping a chip selects that asker. */
class AskerChips(private val asker: MutableState<String>) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // The click lambda is keyed on state and value, so it is kept across recompositions, and a
        // tap writes that value.
        ASKERS.forEach { (value, label) ->
            TagChip(label, false, selected = asker.value == value, onClick = remember(asker, value) { { asker.value = value } })
        }
    }
}
