/*
 * Shows which run produced a report as small secondary mono lines. The execution line shows only
 * when one is recorded.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadReportIdentity
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The execution id when one is recorded, and the agent session or a note that none was recorded.
 */
@Composable
internal fun ReportIdentityContent(
    report: ThreadReportIdentity,
    colors: Palette,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        report.execution?.let { execution ->
            ChiefText("Execution: $execution", ChiefType.mono.at(11.5f), colors.textSecondary)
        }
        // This line always shows, so a missing agent session is stated outright rather than left
        // out.
        ChiefText(
            report.session?.let { "Agent session: $it" } ?: "Agent session not recorded",
            ChiefType.mono.at(11.5f),
            colors.textSecondary,
        )
    }
}
