package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ThreadRunSummary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.agents.FiledRows
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/** The quote bar above a reply. Tapping it, when [onClick] is given, shows the message this answers. */
@Composable
fun ChatQuote(text: String, onClick: (() -> Unit)? = null) {
    val chief = Chief.colors
    // Without onClick the row gets no click handling or extra semantics.
    val tap = onClick?.let {
        Modifier
            .clickable(
                onClickLabel = "Shows the message this answers.",
                role = Role.Button,
                onClick = { onClick() },
            )
            .semantics { contentDescription = "Reply to, \"$text\"." }
    } ?: Modifier
    // A two dp rule at the start of the line.
    Row(modifier = Modifier.height(IntrinsicSize.Min).then(tap)) {
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight()
                .background(chief.lineStrong),
        )
        ChiefText(
            text = text,
            style = ChiefType.small,
            color = chief.textSecondary,
            maxLines = 1,
            modifier = Modifier.padding(start = Tokens.Space.s2),
        )
    }
}

/**
 * The summary message of an agent run: the run's summary (or [text] when it
 * has none), the run's [cards], and, when the run filed anything, a
 * disclosure listing what it filed with a button that opens the run.
 */
@Composable
fun ChatRunSummaryMessage(
    summary: ThreadRunSummary,
    text: String,
    api: ChiefApi?,
    openLink: (String) -> Unit,
    cards: @Composable () -> Unit,
) {
    val chief = Chief.colors
    // Keyed on the run id, so a different run starts again from null, which shows the reading
    // text.
    val filedState = remember(summary.cycleId) { mutableStateOf<FiledRead>(FiledRead.Reading) }
    var filed by filedState
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // The run's own summary wins, and text is used only when it is null.
        ChatMarkdown(text = summary.summary ?: text)
        cards()
        // The disclosure, its read and the button appear only for a positive filed count.
        if (summary.filedCount > 0) {
            ChatDisclosure(title = summary.filedTitle) {
                // Reads the run's filed rows once per run and client.
                LaunchedEffect(summary.cycleId, api) { loadChatRunSummaryFiled(api, filedState, summary) }
                // The else branch covers the null start, before the read has finished.
                when (val read = filed) {
                    is FiledRead.Got ->
                        if (read.rows.isEmpty()) {
                            ChiefText(
                                text = "Nothing filed is listed for this run.",
                                style = ChiefType.small,
                                color = chief.textSecondary,
                            )
                        } else {
                            FiledRows(
                                cycleId = summary.cycleId,
                                rows = read.rows,
                                api = api,
                                onAnswered = { index ->
                                    // Marks the answered row in the list read here.
                                    filed = FiledRead.Got(
                                        read.rows.map {
                                            // This matches on each row's own index field, not its
                                            // list position, and rebuilds from the rows captured
                                            // here, so only that row's answered flag changes.
                                            if (it.index == index) it.copy(answered = true)
                                            else it
                                        },
                                    )
                                },
                            )
                        }
                    is FiledRead.Failed -> ChiefText(
                        text = "Chief couldn't read this run just now.",
                        style = ChiefType.small,
                        color = chief.textSecondary,
                    )
                    else -> ChiefText(
                        text = "Reading this run\u2026",
                        style = ChiefType.small,
                        color = chief.textSecondary,
                    )
                }
                ChiefButton(
                    onClick = { openLink("chief://agents/runs/${summary.cycleId}") },
                    kind = ButtonKind.QUIET,
                    fullWidth = true,
                ) {
                    ChiefText(text = "View run", style = ChiefType.small)
                }
            }
        }
    }
}
