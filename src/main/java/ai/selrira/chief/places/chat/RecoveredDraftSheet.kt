/*
 * Shows one conversation's recovered drafts in a modal bottom sheet and lets the person restore,
 * discard or bring back each one. The sheet reads `thread.recoveries` and `thread.discarded`
 * directly on every composition, so it reflects whatever the thread currently holds. Discard and
 * undo go straight to the thread's own methods. Restoring goes through the caller's `restored`
 * callback instead. `close` is the single way out: it runs on system dismissal, on Done, and after
 * a restore that leaves no recoveries.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * The drafts of this conversation found again, on this device or on the server: each can be put
 * back into the composer or put away, and what was put away can come back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecoveredDraftSheet(
    thread: ChatThread,
    title: String,
    restored: (ChatThread.RecoveredDraft) -> Unit,
    close: () -> Unit,
) {
    val colors = Chief.colors
    // `close` is the dismiss request, so a swipe down or a scrim tap closes the sheet. Passing
    // true skips the partially expanded state, so the sheet opens fully.
    ModalBottomSheet(close, sheetState = rememberModalBottomSheetState(true), containerColor = colors.bg) {
        Column(
            Modifier.fillMaxWidth().padding(Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take the leftover width, which pushes the buttons to
                // the right edge. The heading semantics mark the title as a heading for
                // accessibility services.
                ChiefText("Drafts for $title", ChiefType.heading.at(18f), colors.text, Modifier.weight(1f).semantics { heading() })
                // Discard all appears only when there is something to discard, and it hands the
                // thread the whole current list at once.
                if (thread.recoveries.isNotEmpty()) {
                    ChiefButton({ thread.discardDrafts(thread.recoveries) }, ButtonKind.QUIET, true) { ButtonText("Discard all") }
                }
                ChiefButton(close, ButtonKind.QUIET, true) { ButtonText("Done") }
            }
            // The empty message shows only when both lists are empty. If only discarded drafts
            // remain, their Undo rows show instead.
            if (thread.recoveries.isEmpty() && thread.discarded.isEmpty()) {
                ChiefText("No other drafts of this conversation were found.", ChiefType.small, colors.textSecondary)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                // Keying each row by `draft.key` keeps the identity of the remaining rows stable
                // as drafts are restored or discarded.
                items(thread.recoveries, key = { it.key }) { draft ->
                    Column(
                        Modifier.fillMaxWidth()
                            .background(colors.surface, RoundedCornerShape(Tokens.Radius.md))
                            .padding(Tokens.Space.s3),
                        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
                    ) {
                        // A draft with blank text still holds something, so it gets a placeholder.
                        val preview = draft.text.trim().ifEmpty { "Draft with attachments or context" }
                        // A draft that is not complete gets an ellipsis, so a four-line preview of
                        // "Hello" reads "Hello…".
                        ChiefText(if (draft.complete) preview else "$preview…", ChiefType.body, colors.text, maxLines = 4)
                        // `listOfNotNull` drops any part that returns null, so a draft that was
                        // not superseded shows only the saved time and the length, joined by " ·
                        // ". The flag passed to `short` is whether the key carries the "remote:"
                        // prefix.
                        ChiefText(
                            listOfNotNull(
                                RecoveredDraftWords.short(draft.savedAt, draft.key.startsWith("remote:")),
                                RecoveredDraftWords.length(draft.length),
                                "Kept after a message was sent on another device".takeIf { draft.superseded },
                            ).joinToString(" · "),
                            ChiefType.small,
                            colors.textSecondary,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                            // The emptiness check runs after `restored(draft)`. The sheet closes
                            // only when that callback has left no recoveries; while others remain,
                            // it stays open.
                            ChiefButton({ restored(draft); if (thread.recoveries.isEmpty()) close() }, ButtonKind.SECONDARY, true) {
                                ButtonText("Restore")
                            }
                            // This hands only this one draft to the thread. It then shows up in
                            // the Undo rows below.
                            ChiefButton({ thread.discardDrafts(listOf(draft)) }, ButtonKind.QUIET, true) {
                                ButtonText("Discard")
                            }
                        }
                    }
                }
                items(thread.discarded, key = { it.id }) { entry ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A discarded draft with blank text reads "Discarded: a draft", kept to
                        // one line beside its Undo button.
                        ChiefText(
                            "Discarded: " + entry.draft.text.trim().ifEmpty { "a draft" },
                            ChiefType.small,
                            colors.textSecondary,
                            Modifier.weight(1f),
                            maxLines = 1,
                        )
                        // Undo names the entry by its id and leaves the thread to bring that draft
                        // back.
                        ChiefButton({ thread.undoDiscard(entry.id) }, ButtonKind.QUIET, true) { ButtonText("Undo") }
                    }
                }
            }
        }
    }
}
