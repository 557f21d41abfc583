package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.SystemSetup
import ai.selrira.chief.client.places.YourChief
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.RowFix
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.RowUnder
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lists, under a computer's row, a row for each system setup that belongs to
// that computer.
@Composable
fun ComputerWithSetups(view: ComputerView, chief: YourChief?, model: AgentsModel) {
    val c = Chief.colors
    // Decides by device id whether a setup sits on this computer.
    val belongsHere = remember(view) { { deviceId: String? -> deviceId == view.deviceId } }
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        ComputerRow(view, chief, model)
        // Only setups whose device id matches this computer are listed; with none, the computer
        // row stands alone.
        model.systemSetups.filter { belongsHere(it.deviceId) }.forEach { setup: SystemSetup ->
            val finishSetup = remember(model, setup) { { model.openSetup(setup) } }
            // A hairline goes above every setup row, including the first, inset by 14.dp +
            // RowUnder so it starts at the indented rows rather than at the edge.
            Box(Modifier.fillMaxWidth()
                .padding(start = 14.dp + RowUnder)
                .height(Tokens.Border.hairline).background(c.line))
            // Tapping the row and tapping its "Finish setup" button both open the same setup.
            PageRow(
                title = ComputersWords.foundHere(setup.systemName),
                onClick = finishSetup,
                fix = RowFix("Not connected yet", "Finish setup",
                    perform = finishSetup),
            )
        }
    }
}
