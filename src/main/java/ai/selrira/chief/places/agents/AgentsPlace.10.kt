package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.Instant

/** What a row is for, for a reader scanning past it. */
fun rowIcon(kind: RowKind): PlaceIcon = when (kind) {
    RowKind.COMPUTER -> PlaceIcon.of(ChiefIcon.LAPTOP)
    RowKind.CHIEF, RowKind.CLOUD, RowKind.SYSTEM_AGENT -> PlaceIcon.of(ChiefIcon.AGENT)
    RowKind.JOB -> PlaceIcon.of(ChiefIcon.CLOCK)
    RowKind.CONNECTOR, RowKind.CONNECTION -> PlaceIcon.of(ChiefIcon.LINK)
    RowKind.PROGRAM -> PlaceIcon.of(ChiefIcon.CAP)
    RowKind.CLI -> PlaceIcon.TERMINAL
    RowKind.PHONE -> PlaceIcon.PHONE
    RowKind.DEVICE -> PlaceIcon.MONITOR
    // Unknown kinds share the link icon with connectors, so a new kind still shows an icon.
    RowKind.UNKNOWN -> PlaceIcon.of(ChiefIcon.LINK)
}
/** A confirmation dialog: a title, the words explaining it, and the action that confirming runs after closing. */
@Composable
fun AgentsConfirm(title: String, words: String, action: String, dismiss: () -> Unit, confirm: () -> Unit) {
    // Only the title and action must be non-empty. An empty explanation is allowed.
    pre(title.isNotEmpty() && action.isNotEmpty()) { "a question and what it does" }
    val colors = Chief.colors
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = remember(dismiss, confirm) { {
                // Closing comes first, so the dialog is gone before the confirmed action runs.
                dismiss()
                confirm()
            } }) {
                ChiefText(
                    text = action,
                    style = ChiefType.body,
                    color = colors.accent
                )
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                ChiefText(
                    text = "Cancel",
                    style = ChiefType.body,
                    color = colors.textSecondary
                )
            }
        },
        containerColor = colors.surface,
        title = {
            ChiefText(
                text = title,
                style = ChiefType.subheading,
                color = colors.text
            )
        },
        text = {
            ChiefText(
                text = words,
                style = ChiefType.small,
                color = colors.textSecondary
            )
        },
    )
}
/**
 * Asks how long to pause all agents. Choosing closes the dialog and passes when the pause ends,
 * or null when it lasts until the agents are woken.
 */
@Composable
fun PauseAllDialog(dismiss: () -> Unit, onChoose: (Instant?) -> Unit) {
    val colors = Chief.colors
    // Like AgentsConfirm, a choice closes the dialog before the caller hears of it. Keying on both
    // callbacks rebuilds the lambda when either changes.
    val choose = remember(dismiss, onChoose) { { instant: Instant? ->
        dismiss()
        onChoose(instant)
    } }
    // The confirm slot stays empty because each duration button in the body acts as its own
    // confirmation.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = dismiss) {
                ChiefText(
                    text = "Nevermind",
                    style = ChiefType.body,
                    color = colors.textSecondary
                )
            }
        },
        containerColor = colors.surface,
        title = {
            ChiefText(
                text = "Pause all your agents",
                style = ChiefType.subheading,
                color = colors.text
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefText(
                    text = "Runs waiting to start end now, and the ones running finish. Your standing agents start again when the pause ends.",
                    color = colors.textSecondary,
                    style = ChiefType.small
                )
                // Null means the pause has no end time.
                TextButton(onClick = remember(choose) { { choose(null) } }) {
                    ChiefText(
                        text = "until I wake them",
                        style = ChiefType.body,
                        color = colors.text
                    )
                }
                // Instant.now() is read when the button is pressed, not when the dialog is
                // composed, so the day counts from the choice. 86_400 seconds is 24 hours of
                // elapsed time, not a calendar day.
                TextButton(onClick = remember(choose) { { choose(Instant.now().plusSeconds(86_400L)) } }) {
                    ChiefText(
                        text = "for the next day",
                        style = ChiefType.body,
                        color = colors.text
                    )
                }
                // 604_800 seconds is 7 × 86_400, a week of elapsed time counted from the press.
                TextButton(onClick = remember(choose) { { choose(Instant.now().plusSeconds(604_800L)) } }) {
                    ChiefText(
                        text = "for the next week",
                        style = ChiefType.body,
                        color = colors.text
                    )
                }
            }
        },
    )
}
