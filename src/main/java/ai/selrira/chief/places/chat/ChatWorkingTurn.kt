/*
 * Renders an in-flight assistant turn as a Compose column whose sections are picked from the
 * turn's state string and the optional work record. One waiting flag, set by three states, hides
 * the progress, activity, partial text and stop control together, while a separate branch shows
 * the matching notice. The header status joins a label taken from the state with a machine name,
 * preferring the work record's device label over the turn's own. Each optional callback that is
 * null hides its button.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgressClock
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * A Chief turn that is still in flight: a status line, waiting notices, live
 * progress, recent activity, the partial reply and, where allowed, a stop control.
 */
@Composable
fun ChatWorkingTurn(
    turn: ThreadTurn,
    work: ConversationWork?,
    onStop: (() -> Unit)?,
    clock: WorkProgressClock? = null,
    waitingForYou: Boolean = false,
    onOpenConversation: ((String) -> Unit)? = null,
) {
    val colors = Chief.colors
    // In these states another agent holds the work or the reply is held back:
    // no progress, activity, partial text or stop control is shown.
    val waiting = turn.state in setOf("waiting_for_work", "result_withheld", "considering_input")
    // waitingForYou overrides every state label. Otherwise, "queued" reads "Waiting for your
    // machine…" when work is null and "Queued" when a work record exists, and any state not listed
    // falls to "Status unavailable".
    val status = if (waitingForYou) "Waiting for you" else when (turn.state) {
        "queued" ->
            if (work == null) {
                "Waiting for your machine…"
            } else "Queued"

        "claimed" -> "Preparing"
        "starting" -> "Starting"
        "accepted" -> "Running"
        "unknown" -> "Recovering automatically"
        "stopping" -> "Stop requested"
        else -> "Status unavailable"
    }
    // When both sources are null, the status is shown alone; a machine of "laptop" with state
    // "accepted" gives "Running · laptop".
    val machine = work?.deviceLabel ?: turn.machine
    val statusText = machine?.let { "$status · $it" } ?: status
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header gets a status only when no waiting notice and no progress view follow.
        // Otherwise meta is an empty string, so the state is not shown twice.
        ChatSpeakerHeader(
            speaker = ChatSpeaker.Chief(null),
            instant = null,
            meta =
                if (turn.state in setOf("waiting_for_work", "result_withheld", "considering_input") ||
                    turn.progress != null
                ) {
                    ""
                } else {
                    statusText
                },
        )
        // A withheld result shows only its notice line, with no halo mark and no link to another
        // conversation.
        if (turn.state == "result_withheld") {
            ChiefText(
                turn.record.waitingNotice ?: "Chief kept the reply private.",
                ChiefType.small,
                colors.textSecondary,
            )
        } else if (turn.state in setOf("waiting_for_work", "considering_input")) {
            // While considering input, the fixed text below ignores waitingNotice, and the
            // open-conversation button is never offered.
            val considering = turn.state == "considering_input"
            val waitingText =
                if (considering) {
                    "Chief is considering new conversation input before replying."
                } else {
                    turn.record.waitingNotice ?: "Another of your agents is doing this work. Chief answers here when it is done."
                }
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HaloMark(16.dp)
                ChiefText(
                    if (considering) "Considering new input" else "Working on it",
                    ChiefType.small,
                    colors.text,
                )
            }
            ChiefText(waitingText, ChiefType.small, colors.textSecondary)
            val delegatedConversationId = turn.record.delegatedConversationId
            // The button needs both a delegated id and a callback. The captured id is passed to
            // the callback unchanged.
            if (!considering && delegatedConversationId != null && onOpenConversation != null) {
                ChiefButton(
                    onClick = { onOpenConversation(delegatedConversationId) },
                    kind = ButtonKind.QUIET,
                    compact = true,
                ) {
                    ChiefText("Open that conversation", ChiefType.small, Chief.colors.text)
                }
            }
        }
        // Progress appears only outside the waiting states. stateOverride carries the
        // waitingForYou label into the progress view; otherwise it is null.
        turn.progress.takeUnless { waiting }?.let {
            ChatWorkProgress(
                progress = it,
                clock = clock,
                label = "",
                stateOverride = if (waitingForYou) "Waiting for you" else null,
            )
        }
        // The activity fold is shown only when there is no work record. Its title comes from the
        // most recent entry, and the turn id in stateKey keeps one turn's key distinct from
        // another's.
        if (work == null && turn.activity.isNotEmpty() && !waiting) {
            ChatDisclosure(
                title = ChatWorkFoldWords.working(turn.activity.last()),
                stateKey = "working-${turn.id}",
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    // Each activity entry is clipped to two lines, so a long entry cannot stretch
                    // the fold.
                    turn.activity.forEach { ChiefText(it, ChiefType.small, colors.textSecondary, maxLines = 2) }
                }
            }
        }
        if (turn.partial.isNotEmpty() && !waiting) {
            ChatMarkdown(text = turn.partial)
        }
        // The stop control needs a callback and an operation id. It vanishes once the state
        // becomes "stopping", at which point the header reads "Stop requested" instead.
        if (onStop != null && turn.operationId != null && turn.state != "stopping" && !waiting) {
            ChiefButton(
                onClick = onStop,
                kind = ButtonKind.QUIET,
                compact = true,
                modifier =
                    Modifier.semantics {
                        // The state description repeats the caption shown under the button, so
                        // screen readers announce what stopping does.
                        role = Role.Button
                        stateDescription = "Stops now: nothing more goes out."
                    },
            ) {
                ChiefText("Stop this work", ChiefType.small, Chief.colors.text)
            }
            ChiefText(
                "Stops now: nothing more goes out.",
                ChiefType.small,
                colors.textSecondary,
            )
        }
    }
}
