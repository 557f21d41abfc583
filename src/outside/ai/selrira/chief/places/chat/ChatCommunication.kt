/*
 * Shows a dialog with the delivery details of one chat message. It covers the body, ids and
 * timestamps, and the rendering count. Its receipts depend on whether the thread is a player or a
 * group conversation, and it lists any fidelity conversion records. A button tries to recover
 * perception identity. Its two pieces of local state, the recovered identity lines and the
 * recovery failure, are keyed on the message id, so switching to another message starts both
 * empty. The content sits inside a SelectionContainer so ids and hashes can be copied.
 */
package ai.selrira.chief.places.chat

// Left out of the build: ChatCommunication.kt's ChatCommunicationDialog as the first commit wrote it (with the
// file's imports). It was rewritten where it stood: its recovery calls Client.reconcilePlacesPerception,
// which exists nowhere, and its receipt rows read record fields (directedReceipt, groupDeliveryReceipts) that
// exist nowhere either. ChatCommunication.kt's dialog is the live one.

import ai.selrira.chief.client.places.ConversationTicks
import ai.selrira.chief.client.places.ThreadCommunication
import ai.selrira.chief.client.places.ThreadDirectedReceipt
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.Chief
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
 * The content is a scrollable column capped at 560dp tall. Both the Close button and dismissing
 * the dialog call close.
 */
@Composable
internal fun ChatCommunicationDialog(
    message: ThreadMessage,
    communication: ThreadCommunication,
    thread: ChatThread,
    close: () -> Unit,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Keyed on message.id so the recovered lines reset whenever the dialog shows a different
    // message.
    var identity by remember(message.id) { mutableStateOf<List<String>>(emptyList()) }
    var failure by remember(message.id) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Close") } },
        title = { Text("Communication details") },
        text = {
            SelectionContainer {
                Column(
                    modifier = Modifier
                        .heightIn(max = 560.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(Space.s3),
                ) {
                    Text(
                        message.body,
                        style = Chief.typography.body,
                        color = colors.text,
                    )
                    HorizontalDivider()
                    Text("Message ID ${communication.messageId}", style = Chief.typography.mono, color = colors.textSecondary)
                    Text("Creation ${time(communication.createdAt)}", style = Chief.typography.mono, color = colors.textSecondary)
                    // The Displayed line appears only when displayedAt is set.
                    communication.displayedAt?.let { displayedAt ->
                        Text("Displayed ${time(displayedAt)}", style = Chief.typography.mono, color = colors.textSecondary)
                    }
                    Text("Renderings ${communication.renderingCount}", style = Chief.typography.mono, color = colors.textSecondary)
                    // Player threads show one directed receipt and group threads show per-target
                    // receipts. Any other kind adds nothing to this section.
                    when (thread.kind) {
                        ConversationKind.Player -> {
                            val directedReceipt = communication.directedReceipt
                            // The tick word is computed even with no receipt: state and readAt are
                            // then null, and acknowledged is false because == true maps null to
                            // false.
                            Text(
                                ConversationTicks.directed(
                                    directedReceipt?.state,
                                    directedReceipt?.readAt,
                                    directedReceipt?.readAcknowledged == true,
                                ).word,
                                style = Chief.typography.small,
                                color = colors.textSecondary,
                            )
                            // Receipt detail lines appear only when a receipt exists, and each
                            // optional field is skipped when null.
                            directedReceipt?.let { receipt ->
                                Text("Fact ${receipt.factId}", style = Chief.typography.mono, color = colors.textSecondary)
                                receipt.detectingPerceptionId?.let { perception ->
                                    Text("Detecting perception $perception", style = Chief.typography.mono, color = colors.textSecondary)
                                }
                                receipt.deliveredAt?.let { Text("Delivered ${time(it)}", style = Chief.typography.mono, color = colors.textSecondary) }
                                receipt.readAt?.let { Text("Read ${time(it)}", style = Chief.typography.mono, color = colors.textSecondary) }
                                receipt.failure?.let { failure -> Text("Failure $failure", style = Chief.typography.small, color = colors.error) }
                            }
                        }
                        ConversationKind.Group -> {
                            Text(
                                "Directed delivery is not configured for this message.",
                                style = Chief.typography.small,
                                color = colors.textSecondary,
                            )
                            // Targets that have a receipt are gathered into a set for the
                            // membership checks below.
                            val receiptTargets = communication.groupDeliveryReceipts
                                .mapTo(mutableSetOf()) { it.targetSessionId }
                            // Addressees and members are merged and deduplicated, then anyone
                            // without a receipt remains. For example, addressees [a, b], members
                            // [b, c] and a receipt for b leave [a, c].
                            val missingReceiptTargets = (thread.addressees + thread.members)
                                .distinct()
                                .filterNot { it in receiptTargets }
                            if (missingReceiptTargets.isNotEmpty()) {
                                // Each missing target shows its roster character name, else its
                                // own id. A blank id with no roster entry is dropped by
                                // mapNotNull.
                                Text(
                                    "Directed delivery is not configured for ${missingReceiptTargets.mapNotNull { target ->
                                        thread.knownRoster.firstOrNull { it.sessionId == target }?.characterName ?: target.takeIf(String::isNotBlank)
                                    }.joinToString()}.",
                                    style = Chief.typography.small,
                                    color = colors.textTertiary,
                                )
                            }
                            // Only addressees that have a receipt are passed, with receipts
                            // indexed by target session; if two receipts share a target,
                            // associateBy keeps the later one.
                            GroupReceiptButton(
                                thread.addressees.filter { it in receiptTargets },
                                communication.groupDeliveryReceipts.associateBy { it.targetSessionId },
                            )
                        }
                        else -> Unit
                    }
                    // A communication-level failure is shown after the receipt section, apart from
                    // any recovery failure.
                    communication.failure?.let { Text(it, style = Chief.typography.small, color = colors.error) }
                    if (communication.fidelityRecords.isNotEmpty()) {
                        HorizontalDivider()
                        Text("Fidelity conversions ${communication.fidelityRecords.size}", style = Chief.typography.small, color = colors.textSecondary)
                        // zip pairs records with operation names by position and stops at the
                        // shorter list. So when there are fewer names than records, the extra
                        // records aren't listed, though the count above includes them.
                        communication.fidelityRecords.zip(communication.operationNames).forEach { (record, operationName) ->
                            Text("Operation $operationName", style = Chief.typography.mono, color = colors.textSecondary)
                            Text("fromV ${record.fromVersion} toV ${record.toVersion}", style = Chief.typography.mono, color = colors.textSecondary)
                            Text("fromHash ${record.fromHash}", style = Chief.typography.mono, color = colors.textSecondary)
                            Text("toHash ${record.toHash}", style = Chief.typography.mono, color = colors.textSecondary)
                            Text("dropped ${record.dropped.joinToString()}", style = Chief.typography.mono, color = colors.textSecondary)
                            // roundTripNoOp is printed as true exactly when the record's dropped
                            // list is empty.
                            Text(if (record.dropped.isEmpty()) "roundTripNoOp true" else "roundTripNoOp false", style = Chief.typography.mono, color = colors.textSecondary)
                        }
                    }
                    // The recovered identity lines show only after a recovery has returned a
                    // non-empty list.
                    identity.takeIf { it.isNotEmpty() }?.forEach { line ->
                        Text(line, style = Chief.typography.mono, color = colors.textSecondary)
                    }
                    failure?.let { Text(it, style = Chief.typography.small, color = colors.error) }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The old failure is cleared before each attempt. Success replaces
                                // the identity lines, and any throwable, including one from a null
                                // placeMindId, becomes the failure text, with a fallback message
                                // when it has none.
                                failure = null
                                runCatching { Client.reconcilePlacesPerception(thread.placeMindId!!) }
                                    .onSuccess { identity = it }
                                    .onFailure { failure = it.message ?: "Unable to recover perception identity" }
                            }
                        },
                    ) { Text("Recover perception identity") }
                }
            }
        },
        containerColor = colors.surface,
    )
}
