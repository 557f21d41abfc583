package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.ChiefComputer
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable

/** A row for one computer; tapping it opens the computer when its device id is a UUID. */
internal fun ComputerRowContent(
    computer: ChiefComputer,
    model: AgentsModel,
): @Composable () -> Unit = {
    PageRow(
        title = ChiefChangeWords.computerTitle(computer),
        subtitle = ChiefChangeWords.computerLine(computer),
        status = ChiefStatus.computer(computer.status.words),
        leading = { fleetDot(true, false) },
    ) {
        // A device id that is not a UUID makes the tap do nothing. Lowercasing gives one route per
        // device whatever the id's case.
        val id = computer.deviceId
        if (AgentsPlaceApi.isUuid(id)) model.push(AgentsRoute.Computer(id.lowercase()))
    }
}
