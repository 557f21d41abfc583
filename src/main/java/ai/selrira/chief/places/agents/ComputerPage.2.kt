package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.DetailLine
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.StatusBadge
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/** One tappable row with a chevron. */
@Composable
fun CardRow(
    title: String,
    subtitle: String?,
    warning: Boolean = false,
    trailing: String? = null,
    onClick: () -> Unit,
) {
    // An empty title is rejected because it is the row's only required label.
    pre(title.isNotEmpty()) { "CardRow needs a title" }
    val colors = Chief.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(true) {
                // Spoken label joins the non-empty parts with ", ", so title "Build", no subtitle
                // and trailing "3" read as "Build, 3".
                contentDescription = listOfNotNull(title, subtitle, trailing)
                    .filter { it.isNotEmpty() }
                    .joinToString(", ")
            },
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the text column all spare width, which keeps the trailing text and chevron
        // pinned to the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(title, ChiefType.ui, colors.text)
            // Empty subtitles draw nothing. The warning flag only changes the subtitle's color.
            if (!subtitle.isNullOrEmpty()) {
                ChiefText(
                    text = subtitle,
                    style = ChiefType.small,
                    color = if (warning) colors.warning else colors.textSecondary,
                )
            }
        }
        if (trailing != null) {
            ChiefText(trailing, ChiefType.small, colors.textSecondary, maxLines = 1)
        }
        ManageChevron()
    }
}

/** Title, status and summary lines at the top of a computer page. */
@Composable
fun ComputerHead(
    view: ComputerView,
    title: String,
    status: ChiefStatus,
    work: WorkView?,
    machine: FleetMachine?,
    model: AgentsModel,
    onRefresh: (suspend () -> Unit) -> Unit,
    api: ChiefApi,
) {
    pre(title.isNotEmpty()) { "ComputerHead needs a title" }
    val colors = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = Tokens.Space.s2),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighted title wraps to at most two lines so the status badge keeps its room.
            ChiefText(
                text = title,
                style = ChiefType.heading.at(22f),
                color = colors.text,
                modifier = Modifier.weight(1f).semantics { heading() },
                maxLines = 2,
            )
            StatusBadge(status)
        }
        // Summary comes from the live work first, then the view's work line, then its engine line;
        // if all are null or empty, no summary line is drawn.
        val summary = work?.summary ?: view.workLine ?: view.engineLine
        if (!summary.isNullOrEmpty()) {
            ChiefText(summary, ChiefType.small, colors.textSecondary)
        }
        view.titleLine?.let { line ->
            DetailLine(line)
        }
        // The extra computer line appears only when the computer is paused or its status is
        // anything other than ONLINE.
        if (machine != null && (view.paused || status != ChiefStatus.ONLINE)) {
            ComputerLine(view, machine, model, onRefresh, api)
        }
    }
}
