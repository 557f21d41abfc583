/*
 * Composable ColumnScope extension that passes its row, page model, API and run-opening callback
 * unchanged to Runs.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.AgentRuns(row: AgentRow, page: AgentPageModel, api: ChiefApi, openRun: (String) -> Unit) {
    Runs(
        row = row,
        page = page,
        api = api,
        openRun = openRun
    )
}
