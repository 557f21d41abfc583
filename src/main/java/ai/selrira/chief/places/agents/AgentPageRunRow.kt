/*
 * Draws one agent run as a page row, with its status, meta and line taken from
 * AgentPageWords.runEnd. Tapping the row, or the fix link on a failed run, calls openRun with the
 * run's id.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.RowFix

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable internal fun AgentPageRunRow(openRun: (String) -> Unit, run: AgentRun) {
    val end = AgentPageWords.runEnd(run)
    // When a run failed and has a line, that line moves from the subtitle into the fix, so it is
    // shown only once. A failed run with no line gets no fix.
    val failed = end.status == ChiefStatus.FAILED && end.line != null
    PageRow(
        title = AgentPageWords.runTitle(run),
        subtitle = end.line.takeUnless { failed },
        status = end.status,
        meta = end.meta,
        fix = if (failed) RowFix(end.line ?: "Couldn't finish", "See why") { openRun(run.id) } else null,
        leading = { Icon(Icons.Outlined.PlayArrow, contentDescription = null) },
    ) { openRun(run.id) }
}
