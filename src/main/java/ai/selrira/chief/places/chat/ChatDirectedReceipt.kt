/*
 * Shows the recorded receipt for one directed chat message as a dialog, with a reusable row
 * composable for each fact in it. ChatDirectedReceiptDetail reads the detail's fields into a
 * scrolling column of Fact rows, selectable text and optional actions. messageAgain is reached
 * only through the "Message again" button, which hands the receipt's recipient to the thread's
 * composer and then closes the dialog. The dialog keeps no visibility state of its own, so the
 * caller decides when it appears and disappears.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadDirectedDetail
import ai.selrira.chief.client.places.ThreadDirectedReceipt
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant

@Composable
internal fun ChatDirectedReceiptDetail(
    receipt: ThreadDirectedReceipt,
    detail: ThreadDirectedDetail,
    thread: ChatThread,
    close: () -> Unit,
) {
    val colors = Chief.colors
    val context = LocalContext.current

    // Dismissing the dialog and pressing Close both call the same close callback, so the caller
    // handles both exits in one way.
    AlertDialog(
        onDismissRequest = close,
        containerColor = colors.surface,
        confirmButton = {
            TextButton(close) {
                Text("Close", color = colors.accentText)
            }
        },
        title = { ChiefText("Message receipts", ChiefType.subheading, color = colors.text) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Space.s3),
            ) {
                // The enclosing column scrolls inside a 520 dp height cap rather than growing with
                // long outcomes or technical parts.
                ChiefText(detail.sender, ChiefType.small, color = colors.textSecondary)

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Eyebrow("To")
                    ChiefText(detail.target.label, ChiefType.small, color = colors.text)
                }

                // The rows keep a fixed order. The held, turn, outcome and answered entries are
                // skipped when null, while the saved, delivery, route, reading and operation rows
                // always render.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Fact(ChiefIcon.DOWNLOAD, "Saved message", detail.savedAt)
                    Fact(ChiefIcon.SEND, detail.delivery)
                    // The held row gets its heldUntil stamp only when that time is present;
                    // otherwise it shows just the label.
                    detail.held?.let { Fact(ChiefIcon.CLOCK, it, detail.heldUntil) }
                    detail.turn?.let { Fact(ChiefIcon.REFRESH, it) }
                    Fact(ChiefIcon.SHARE, detail.route)
                    Fact(ChiefIcon.EYE, detail.reading, detail.readAt)
                    Fact(ChiefIcon.TERMINAL, detail.operation)
                    // The outcome and answer texts are wrapped in SelectionContainer rather than
                    // shown as Fact labels, so the user can select their full text.
                    detail.outcome?.let { outcome -> SelectionContainer { ChiefText(outcome, ChiefType.small, color = colors.text) } }
                    detail.answered?.let { answered ->
                        Fact(ChiefIcon.MESSAGE, "It answered")
                        SelectionContainer { ChiefText(answered, ChiefType.small, color = colors.text) }
                    }
                }

                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The exact-recipient line appears only when the target has a factKey, but
                        // the message id line below it always appears.
                        detail.target.factKey?.let { key ->
                            ChiefText(
                                "Exact recipient: $key",
                                ChiefType.mono.at(11.5f),
                                color = colors.textMuted,
                            )
                        }
                        ChiefText(
                            "Message: ${receipt.id}",
                            ChiefType.mono.at(11.5f),
                            color = colors.textMuted,
                        )
                    }
                }

                // The disclosure is left out entirely for an empty technical list; otherwise each
                // part is rendered by ChatRecordedJson in list order.
                if (detail.technical.isNotEmpty()) {
                    ChatDisclosure("Technical details") {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(Space.s2),
                        ) {
                            for (part in detail.technical) ChatRecordedJson(part)
                        }
                    }
                }

                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // This condition matches messageAgain, which does nothing without a factKey.
                    // Shared threads never offer the button.
                    if (detail.target.factKey != null && !thread.shared) {
                        // The lambda is remembered against thread, receipt and close. It picks the
                        // recipient first and only then closes, so the composer is updated before
                        // the dialog goes away.
                        val open = remember(thread, receipt, close) {
                            {
                                messageAgain(thread, detail.target)
                                close()
                            }
                        }
                        ChiefButton(open, ButtonKind.SECONDARY, true) { Text("Message again") }
                    }
                    // Copy appears only when ownerText exists, and it copies through ChatClipboard
                    // using the current context.
                    detail.ownerText?.let { ownerText ->
                        val copy = remember(context, ownerText) {
                            { ChatClipboard.copy(context, ownerText) }
                        }
                        ChiefButton(copy, ButtonKind.QUIET, true) { Text("Copy") }
                    }
                }
            }
        },
    )
}

/**
 * Renders one receipt row: a 13 dp icon, a label and, when given, a timestamp.
 */
@Composable
fun Fact(
    icon: ChiefIcon,
    label: String,
    instant: Instant? = null,
) {
    val colors = Chief.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefIconView(icon, colors.textSecondary, 13.dp)
        // weight with fill = false lets a long label shrink so the stamp keeps its space, while a
        // short label does not stretch to fill the row.
        ChiefText(label, ChiefType.small, colors.text, Modifier.weight(1f, fill = false))
        // A null instant leaves out the stamp; otherwise ChatJsonWords.stamp formats it.
        instant?.let {
            ChiefText(
                ChatJsonWords.stamp(it),
                ChiefType.mono.at(11.5f),
                color = colors.textMuted,
            )
        }
    }
}

/** Starts a new message to the exact recipient [target] the receipt went to. */
private fun messageAgain(thread: ChatThread, target: ai.selrira.chief.client.places.ThreadDirectedDetail.Target) {
    // If the target has no exact key, the function returns without touching the composer.
    val key = target.factKey ?: return
    // The recipient carries both the exact key and the display label, so the composer can show the
    // same name the receipt showed.
    thread.composer.chooseRecipient(ai.selrira.chief.client.places.ChatRecipient(key, target.label))
}
