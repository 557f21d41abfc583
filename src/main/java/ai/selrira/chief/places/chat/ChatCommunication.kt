/*
 * Shows the delivery and handling record behind chat messages in Compose dialogs.
 * ChatCommunicationDialog lays out one ThreadCommunication, showing each optional field only when
 * it is set. Its stop button calls ChatThread.stopReplyRouting in a coroutine. While that call
 * runs, a stopping flag disables the button. GroupReceiptButton keeps a showing flag that opens a
 * dialog listing directed receipts for a set of session ids. Both dialogs format timestamps
 * through time.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationTicks
import ai.selrira.chief.client.places.ThreadCommunication
import ai.selrira.chief.client.places.ThreadDirectedReceipt
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Details for one message's communication record: whom a reply goes back to, how it was
 * delivered and handled, and a way to stop routing replies to it.
 */
@Composable
internal fun ChatCommunicationDialog(
    message: ThreadMessage,
    communication: ThreadCommunication,
    thread: ChatThread,
    close: () -> Unit,
) {
    val colors = Chief.colors
    // Click handlers cannot suspend, so the stop call is launched in this remembered scope
    // instead.
    val scope = rememberCoroutineScope()
    // Keyed on the message id, so a stop started for one message does not show on another.
    var stopping by remember(message.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Close") } },
        title = { Text("Communication details") },
        text = {
            SelectionContainer {
                // With the height capped at 560dp and vertical scrolling, a long message scrolls
                // inside the dialog instead of stretching it.
                Column(
                    modifier = Modifier
                        .heightIn(max = 560.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(Space.s3),
                ) {
                    Text(message.text, style = ChiefType.body.text, color = colors.text)
                    HorizontalDivider()
                    // The reply target is the only detail always shown; every line after this
                    // depends on a nullable field or a flag.
                    Text("Replies go to ${communication.replyLabel}", style = ChiefType.small.text, color = colors.textSecondary)
                    communication.originMessageId?.let {
                        Text("Original message $it", style = ChiefType.mono.text, color = colors.textSecondary)
                    }
                    communication.delivery?.let { delivery ->
                        Text("Delivery ${delivery.state.replace('_', ' ')}", style = ChiefType.small.text, color = colors.textSecondary)
                        // Each delivery timestamp appears only when set, formatted by time in the
                        // device's zone.
                        delivery.savedAt?.let { Text("Saved ${time(it)}", style = ChiefType.mono.text, color = colors.textSecondary) }
                        delivery.includedAt?.let { Text("Included ${time(it)}", style = ChiefType.mono.text, color = colors.textSecondary) }
                        delivery.readAt?.let { Text("Read ${time(it)}", style = ChiefType.mono.text, color = colors.textSecondary) }
                        delivery.waitingReason?.let { Text("Waiting: ${it.replace('_', ' ')}", style = ChiefType.small.text, color = colors.textSecondary) }
                        delivery.publicationHeld?.let { Text("Held: ${it.replace('_', ' ')}", style = ChiefType.small.text, color = colors.textSecondary) }
                    }
                    communication.handling?.let { handling ->
                        Text(
                            "Handled: ${handling.action.replace('_', ' ')}" + (handling.at?.let { " · ${time(it)}" } ?: ""),
                            style = ChiefType.small.text,
                            color = colors.textSecondary,
                        )
                        handling.note?.let { Text(it, style = ChiefType.small.text, color = colors.textSecondary) }
                    }
                    communication.handoffLabel?.let { Text("Handed to $it", style = ChiefType.small.text, color = colors.textSecondary) }
                    communication.workReference?.let { Text("Work $it", style = ChiefType.mono.text, color = colors.textSecondary) }
                    communication.replyNote?.let { Text(it, style = ChiefType.small.text, color = colors.textSecondary) }
                    // Routing can be stopped once, for a record that names its original message.
                    if (!communication.routingStopped && communication.originMessageId != null) {
                        TextButton(
                            onClick = {
                                stopping = true
                                scope.launch {
                                    try {
                                        thread.stopReplyRouting(communication)
                                    } finally {
                                        stopping = false
                                    }
                                }
                            },
                            enabled = !stopping,
                        ) { Text(if (stopping) "Stopping…" else "Stop routing replies") }
                    }
                }
            }
        },
        containerColor = colors.surface,
    )
}

@Composable
internal fun GroupReceiptButton(ids: List<String>, receipts: Map<String, ThreadDirectedReceipt>) {
    // Keyed on ids, so a different selection starts with the dialog closed.
    var showing by remember(ids) { mutableStateOf(false) }
    TextButton(onClick = { showing = true }) {
        // The count is ids.size, so a repeated id is counted each time it appears.
        Text("Delivery for ${ids.size} selected sessions")
    }
    if (showing) {
        AlertDialog(
            onDismissRequest = { showing = false },
            confirmButton = { TextButton(onClick = { showing = false }) { Text("Close") } },
            title = { Text("Directed delivery") },
            text = {
                Column(modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // The loop runs over ids, not receipts, so a session without a receipt is
                    // still listed, and every receipt field then reads as null.
                    ids.forEach { target ->
                        val receipt = receipts[target]
                        // Label falls back to the fact key, then to the raw session id
                        Text(receipt?.targetLabel ?: receipt?.factKey ?: target)
                        // When a fact key is present it is shown on its own line, even if it was
                        // already used as the label above.
                        receipt?.factKey?.let { Text(it) }
                        // The == true check turns a missing receipt, or a null flag, into false,
                        // so the tick word is chosen from the state and readAt alone, both null
                        // for a missing receipt.
                        Text(ConversationTicks.directed(receipt?.state, receipt?.readAt, receipt?.readAcknowledged == true).word)
                        HorizontalDivider()
                    }
                }
            },
        )
    }
}

/**
 * Formats an instant as a medium date with a short time, localized and converted to the system
 * default zone; a new formatter is built on each call.
 */
internal fun time(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .format(instant.atZone(ZoneId.systemDefault()))
