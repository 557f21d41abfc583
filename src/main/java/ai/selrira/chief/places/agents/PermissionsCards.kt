package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.ComputerView
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The permission rows: connections it can reach (only with an agent), sandboxed runs (only with a
 * sandbox), and shared folders & shell. Each row opens its part of the sheet.
 */
@Composable
internal fun ColumnScope.PermissionsCards(
    view: ComputerView,
    grant: GrantKeys,
    keys: List<AgentKey>,
    grantRead: Boolean,
    part: MutableState<PermissionsPart>,
) {
    // The reach row shows only when agentId is non-null. Without an agent the row is hidden
    // entirely.
    if (view.agentId != null) {
        CardRow(
            title = "Connections it can reach",
            subtitle = ComputerWords.reachRow(grant, keys, grantRead),
            warning = ComputerWords.reachesAll(view, grant),
        ) { part.value = PermissionsPart.REACH }
    }
    // The sandbox row appears only when a sandbox exists, which hands sandboxLine a non-null
    // value.
    view.sandbox?.let { sandbox ->
        CardRow(
            title = "Sandboxed runs",
            subtitle = ComputerWords.sandboxLine(sandbox, view.name),
        ) { part.value = PermissionsPart.SANDBOX }
    }
    // The shared row always shows, so the sheet keeps at least one row.
    CardRow(
        title = "Shared folders & shell",
        subtitle = ComputerWords.sharedLine(view),
    ) { part.value = PermissionsPart.SHARED }
}
