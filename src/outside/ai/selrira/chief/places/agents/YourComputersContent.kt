package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.YourChief
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable

/** The row that sums up your computers and leads to adding one. */
internal fun YourComputersContent(
    chief: YourChief?,
    model: AgentsModel,
): @Composable () -> Unit = {
    PageRow(
        title = "Your computers",
        subtitle = chief?.answers ?: "No computer of yours answers yet",
        value = "Add computer ›",
        leading = { fleetDot(true, false) },
        onClick = { model.push(AgentsRoute.Where()) },
    )
}
