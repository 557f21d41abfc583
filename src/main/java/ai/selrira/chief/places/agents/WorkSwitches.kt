/*
 * Shows two switch rows bound to caller-owned boolean states, one for assistant work and one for
 * waking idle sessions, followed by a note on how work is offered.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The two work switches for this computer, and a note on how work is offered to it. */
@Composable
internal fun ColumnScope.WorkSwitches(
    colors: Palette,
    assistant: MutableState<Boolean>,
    wakes: MutableState<Boolean>,
) {
    // Each toggle writes its new value straight into the state the caller reads.
    AgentsSwitchRow(
        title = "Your assistant",
        words = "Your turns and @Chief wakes.",
        on = assistant.value,
    ) { assistant.value = it }
    // This switch does not depend on the assistant switch.
    AgentsSwitchRow(
        title = "Wake idle sessions",
        words = "When a message arrives for them.",
        on = wakes.value,
    ) { wakes.value = it }
    // The note stays the same whatever either switch is set to.
    ChiefText(
        "Chief offers this computer only the work it takes; the rest goes to your other computers.",
        ChiefType.small,
        colors.textSecondary,
    )
}
