/*
 * Draws a switch row for each standing agent, showing and editing the caller's set of selected
 * agent ids.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSummary
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** One switch per standing agent on this computer, keyed by its lower-cased id. */
@Composable
internal fun ColumnScope.StandingSwitches(
    standing: List<AgentSummary>,
    selected: MutableState<Set<String>>,
) {
    for (agent in standing) {
        // Lower-casing makes "AB" and "ab" share one entry in the set.
        val id = agent.id.lowercase()
        // Each toggle writes a new set; re-adding or re-removing an id leaves it unchanged.
        AgentsSwitchRow(
            title = agent.handle,
            words = null,
            on = id in selected.value,
        ) { on -> selected.value = if (on) selected.value + id else selected.value - id }
    }
}
