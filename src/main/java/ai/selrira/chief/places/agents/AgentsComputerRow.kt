package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.ComputerView
import androidx.compose.runtime.Composable

/** A computer with its setups, alongside the overview's Chief. */
@Composable
internal fun AgentsComputerRow(computer: ComputerView, overview: AgentsOverview, model: AgentsModel) {
    // Only yourChief is taken from the overview; the computer and model pass straight through.
    ComputerWithSetups(computer, overview.yourChief, model)
}
