/*
 * Renders the body of the message-delivery card from caller-owned MutableState values, so any
 * change to those states recomposes this content. Button and row actions run as coroutines in the
 * given scope. Each action is handed the same states this function reads: reload gets the read,
 * failed and view states, and dropping a message also gets the said text, said link and keys map.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.DeliveryView
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the message-delivery card: read state, failures, rows and debugging details. */
@Composable
internal fun ColumnScope.DeliverySectionContent(
    colors: Palette,
    scope: CoroutineScope,
    failedState: MutableState<Boolean>,
    readState: MutableState<Boolean>,
    api: ChiefApi,
    viewState: MutableState<DeliveryView?>,
    saidState: MutableState<String?>,
    saidLinkState: MutableState<String?>,
    openSession: (SessionDirectorySession) -> Unit,
    openPlace: (Place) -> Unit,
    keys: MutableMap<String, String>,
) {
    // The loading line and the failure block are checked separately, so both can show at once
    // while a failed read is still unread.
    if (!readState.value) {
        ChiefText("Reading message delivery…", style = ChiefType.small, color = colors.textSecondary)
    }
    if (failedState.value) {
        ChiefText(
            "Chief couldn't read delivery just now. Try again in a moment.",
            style = ChiefType.small,
            color = colors.textMuted,
        )
        // The retry button launches a reload with the same states, so its outcome replaces the
        // view and flags shown here.
        ChiefButton(
            onClick = {
                scope.launch(block = deliverySectionReload(failedState, readState, api, viewState))
            },
            kind = ButtonKind.SECONDARY,
            enabled = true,
        ) {
            ChiefText("Try again", style = ChiefType.small, color = colors.text)
        }
    }
    // The said text and link render even when no view has been read yet.
    saidState.value?.let { saidText ->
        ChiefText(saidText, style = ChiefType.small, color = colors.textSecondary)
    }
    saidLinkState.value?.let { link ->
        AgentsFinishLink(link)
    }
    // Nothing from the delivery view renders until viewState holds a value.
    viewState.value?.let { view ->
        if (view.total == 0) {
            // A total of zero shows the caught-up line instead of the view's title.
            ChiefText(
                "Message delivery: All caught up (waiting messages and diagnostics appear here only when stalled).",
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        } else {
            // The title turns to the warning colour only when rows exist, so a view with a total
            // of 3 and no items shows the title in the plain text colour.
            ChiefText(
                view.title,
                style = ChiefType.compact,
                color = if (view.items.isNotEmpty()) colors.warning else colors.text,
            )
        }
        // A drop only launches when the item has a messageId; an item without one renders a row
        // whose drop does nothing.
        view.items.forEach { item ->
            DeliveryRow(
                item = item,
                open = {
                    scope.launch(block = openItemSession(item, openSession, openPlace, api))
                },
                onDrop = {
                    // The row has already asked before dropping.
                    item.messageId?.let { id ->
                        scope.launch(
                            block = deliveryAttempt(
                                keys, id, saidState, saidLinkState, api,
                                failedState, readState, viewState,
                            ),
                        )
                    }
                },
            )
        }
        // Debugging details appear only for a non-zero total with at least one line or refusal to
        // show.
        if (view.total > 0 && (view.lines.isNotEmpty() || view.refusals.isNotEmpty())) {
            AgentsDisclosure("Details for debugging") {
                // Wrapping in a selection container lets these mono lines be selected and copied.
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1)) {
                        view.lines.forEach { line ->
                            ChiefText(line, style = ChiefType.mono, color = colors.textSecondary)
                        }
                        if (view.refusals.isNotEmpty()) {
                            // Refusal pairs read ("a", 2) and ("b", 1) render as "not delivered in
                            // 7 days: a ×2, b ×1".
                            ChiefText(
                                "not delivered in 7 days: " +
                                    view.refusals.joinToString(", ") { "${it.first} ×${it.second}" },
                                style = ChiefType.mono,
                                color = colors.textSecondary,
                            )
                        }
                    }
                }
            }
        }
    }
}
