/*
 * Draws a turn's recorded state in Compose: a stop-receipt line, a recovery panel for turns whose
 * outcome is unsettled, and a collapsible work log of recorded activity. ChatTurnRecovery takes
 * its title, notices and explanation from ChatTurnStatus, and embeds ChatStopReceipt when a
 * receipt is passed. ChatWorkLog reads entries, notes and loading state from the thread's content
 * and draws each entry with ChatWorkLogEntry. Its load-earlier button launches
 * thread.loadEarlierActivity in a coroutine scope remembered by the composable. All times are
 * formatted through ChatTimes.clock.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadActivityEntry
import ai.selrira.chief.client.places.ThreadStopReceipt
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * A stop request and, once observed, its receipt time and recorded details,
 * followed by an optional warning note.
 */
@Composable
fun ChatStopReceipt(stop: ThreadStopReceipt, now: String?) {
    val palette = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ChiefIconView(ChiefIcon.STOP, palette.textSecondary, 13.dp)
            // A null observedAt means the stop was requested but no receipt has been seen yet, so
            // the title and the clock beside it both key off that one field.
            ChiefText(
                if (stop.observedAt == null) {
                    "Stop requested · awaiting receipt"
                } else {
                    "Stop receipt observed"
                },
                ChiefType.small,
                palette.textSecondary,
            )
            stop.observedAt?.let { at ->
                ChiefText(
                    ChatTimes.clock(at),
                    ChiefType.mono.at(11.5f),
                    palette.textMuted,
                )
            }
        }
        // Raw receipt details stay collapsed. When the stop has no receipt payload, no disclosure
        // is drawn at all.
        stop.receipt?.let { ChatDisclosure("Stop receipt details") { ChatRecordedJson(it) } }
        // The optional now text is always shown last, as a warning below the receipt.
        now?.let { ChatNote(it, NoteTone.WARN) }
    }
}

/**
 * Recovery panel for a turn whose outcome is not settled. Recorded details stay
 * behind a disclosure; a continue action appears when the turn has a
 * continuation and a handler is given.
 */
@Composable
fun ChatTurnRecovery(
    turn: ThreadTurn,
    receipt: ThreadStopReceipt?,
    now: String?,
    onContinue: (() -> Unit)?,
) {
    val palette = Chief.colors
    val status = ChatTurnStatus(turn)
    // The panel counts as waiting only when the state is "unknown" and the record shows neither
    // closed execution nor relinquished ordering. For example, an "unknown" turn with
    // executionClosed true gets the danger tint and alert icon instead of the warning tint and
    // clock.
    val waiting = turn.state == "unknown" &&
        !turn.record.executionClosed && !turn.record.orderingRelinquished
    // Both a recorded continuation and a handler are needed. Without a handler, the continuing
    // sentence and the button are both hidden, even if a continuation exists.
    val continuing = turn.record.continuation != null && onContinue != null
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (waiting) palette.warningSoft else palette.dangerSoft,
                    RoundedCornerShape(Tokens.Radius.md),
                ).padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            ChiefIconView(
                if (waiting) ChiefIcon.CLOCK else ChiefIcon.ALERT,
                if (waiting) palette.warning else palette.danger,
                Tokens.Size.iconSmall,
            )
            ChiefText(status.title, ChiefType.ui, palette.text)
        }
        status.waitingNotice?.let { wait ->
            SelectionContainer {
                ChiefText(
                    wait,
                    ChiefType.small,
                    palette.textSecondary,
                    modifier = Modifier.semantics { contentDescription = "Waiting: $wait" },
                )
            }
        }
        SelectionContainer {
            // Null parts are dropped and the rest joined with one space. An explanation "A." plus
            // an active continuing text "B." reads "A. B.". If both are null, the text is empty.
            ChiefText(
                listOfNotNull(
                    status.explanation,
                    status.continuing.takeIf { continuing },
                ).joinToString(" "),
                ChiefType.small,
                palette.text,
            )
        }
        status.diagnostic?.let { diagnostic ->
            ChatDisclosure("Recorded details") {
                SelectionContainer {
                    ChiefText(
                        diagnostic,
                        ChiefType.mono.at(11.5f),
                        palette.textSecondary,
                    )
                }
            }
        }
        // A passed receipt is nested here and shares the same warning text.
        receipt?.let { ChatStopReceipt(it, now) }
        // The repeated null check lets Kotlin smart-cast onContinue to a non-null handler for
        // onClick, which the continuing flag alone cannot prove to the compiler.
        if (continuing && onContinue != null) {
            ChiefButton(
                onClick = onContinue,
                kind = ButtonKind.SECONDARY,
                enabled = true,
            ) { ButtonText("Continue") }
        }
    }
}

/**
 * Collapsible work log of a turn's recorded activity, followed by any earlier
 * recorded issue and the response timing.
 */
@Composable
fun ChatWorkLog(turn: ThreadTurn, thread: ChatThread) {
    val palette = Chief.colors
    val scope = rememberCoroutineScope()
    val entries = thread.content.entries(turn)
    // Only whether earlier activity exists matters here; the returned value itself is not used.
    val earlier = thread.content.activityBefore(turn) != null
    // The start time comes from the user message in the loaded page, matched by id. If that is
    // missing, it falls back to the first entry that carries a time.
    val prompt = thread.page?.messages?.firstOrNull { it.id == turn.userMessageId }?.at
        ?: entries.firstNotNullOfOrNull { it.at }
    // The end time prefers answeredAt, then the native finish time, then the last entry's time,
    // which may itself be null.
    val answer = turn.answeredAt ?: turn.record.nativeFinishedAt ?: entries.lastOrNull()?.at
    // The duration is null when either end is missing or the end precedes the start, so a negative
    // span is never passed on. A start at 10:00:00.000 and an end at 10:00:04.500 give 4500 ms.
    val duration = if (prompt == null || answer == null || answer.isBefore(prompt)) {
        null
    } else {
        answer.toEpochMilli() - prompt.toEpochMilli()
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        // The whole disclosure is skipped when there are no loaded entries and no earlier activity
        // to offer.
        if (entries.isNotEmpty() || earlier) {
            ChatDisclosure(
                ChatWorkFoldWords.worked(duration, entries.size),
                stateKey = "work-log-${turn.id}",
            ) {
                Column(
                    modifier = Modifier.padding(start = Tokens.Space.s4),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    entries.forEach { ChatWorkLogEntry(it) }
                    // The footer offer for earlier activity takes precedence. Otherwise the footer
                    // reports an empty page, fully read activity, or unknown coverage, in that
                    // order.
                    if (earlier) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        ) {
                            ChiefText(
                                "Earlier recorded activity is available.",
                                ChiefType.small,
                                palette.textSecondary,
                                modifier = Modifier.weight(1f),
                            )
                            // The turn counts as loading while its id is in the content's
                            // loadingActivity set. The button is disabled during that time and its
                            // label changes.
                            val loading = turn.id in thread.content.loadingActivity
                            ChiefButton(
                                onClick = { scope.launch { thread.loadEarlierActivity(turn) } },
                                kind = ButtonKind.QUIET,
                                enabled = !loading,
                            ) { ButtonText(if (loading) "Loading…" else "Load earlier activity") }
                        }
                    } else if (entries.isEmpty()) {
                        ChiefText(
                            "No public activity recorded in this loaded page.",
                            ChiefType.small,
                            palette.textSecondary,
                        )
                    } else if (turn.record.activityRead) {
                        ChiefText(
                            "All available public activity loaded.",
                            ChiefType.small,
                            palette.textSecondary,
                        )
                    } else {
                        ChiefText(
                            "Public activity coverage unavailable.",
                            ChiefType.small,
                            palette.textSecondary,
                        )
                    }
                    // Any note kept for this turn's id is shown as a warning after the footer.
                    thread.content.notes[turn.id]?.let { ChatNote(it, NoteTone.WARN) }
                }
            }
        }
        // The turn's own error wins over the record's diagnostic.
        val diagnostic = turn.error ?: turn.record.diagnostic
        // The issue disclosure appears only for turns in state "completed" that still carry a
        // diagnostic.
        if (turn.state == "completed" && diagnostic != null) {
            ChatDisclosure("Earlier recorded issue") {
                SelectionContainer {
                    ChiefText(diagnostic, ChiefType.mono.at(11.5f), palette.textSecondary)
                }
            }
        }
        val finished = turn.record.nativeFinishedAt
        val added = turn.answeredAt
        // Unlike the duration above, this timing block has no fallbacks: it needs both the native
        // finish time and answeredAt.
        if (finished != null && added != null) {
            ChatDisclosure("Response timing") {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row {
                        ChiefText(
                            "Native result recorded",
                            ChiefType.small,
                            palette.textSecondary,
                            modifier = Modifier.weight(1f),
                        )
                        ChiefText(
                            ChatTimes.clock(finished),
                            ChiefType.mono.at(11.5f),
                            palette.textMuted,
                        )
                    }
                    Row {
                        ChiefText(
                            "Added to this conversation",
                            ChiefType.small,
                            palette.textSecondary,
                            modifier = Modifier.weight(1f),
                        )
                        ChiefText(
                            ChatTimes.clock(added),
                            ChiefType.mono.at(11.5f),
                            palette.textMuted,
                        )
                    }
                }
            }
        }
    }
}

/** One recorded activity entry with its lifecycle icon, time, tool name and commentary text. */
@Composable
fun ChatWorkLogEntry(entry: ThreadActivityEntry) {
    val palette = Chief.colors
    // A failed lifecycle turns both the icon tint and the summary text to the danger colour.
    val failed = entry.lifecycle == "failed"
    // Known lifecycles choose the icon. A null or unrecognised lifecycle falls back to the entry
    // kind, using the message icon for commentary and the terminal icon otherwise.
    val icon = when (entry.lifecycle) {
        "started" -> ChiefIcon.PLAY
        "completed" -> ChiefIcon.CHECK
        "failed" -> ChiefIcon.ALERT
        else -> if (entry.commentary) ChiefIcon.MESSAGE else ChiefIcon.TERMINAL
    }
    // The spoken description combines the label with the lifecycle. A summary "Ran tests" with
    // lifecycle "completed" gives "Ran tests, completed".
    val description = buildString {
        append(if (entry.commentary) "Public progress" else entry.summary)
        entry.lifecycle?.let { append(", $it") }
    }
    Column(
        modifier = Modifier.semantics { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            ChiefIconView(icon, if (failed) palette.danger else palette.textSecondary, 13.dp)
            ChiefText(
                if (entry.commentary) "Chief · public progress" else entry.summary,
                ChiefType.small,
                if (failed) palette.danger else palette.text,
                modifier = Modifier.weight(1f),
            )
            entry.at?.let {
                ChiefText(
                    ChatTimes.clock(it),
                    ChiefType.mono.at(11f),
                    palette.textMuted,
                )
            }
        }
        // The tool name, when present, gets its own muted monospace line.
        entry.toolName?.let { ChiefText(it, ChiefType.mono.at(11.5f), palette.textMuted) }
        // Body text is shown only for commentary entries with non-empty text. Text on
        // non-commentary entries is never displayed.
        entry.text?.takeIf { entry.commentary && it.isNotEmpty() }?.let {
            ChiefText(it, ChiefType.small, palette.textSecondary)
        }
    }
}
