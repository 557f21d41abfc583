/*
 * Builds one draft card per list row from state shared with the caller: the draft map, the
 * read-failure map and several mutable holders. The card's clear, restore and open handlers are
 * action objects remembered per key, so they are rebuilt only when the key or the state they
 * capture changes. While the shared restoring flag is set, or before the draft has loaded, the
 * card is disabled.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * Content of one row in the recovered drafts list: the draft key is taken from [items] by index,
 * and the row shows either the loaded draft, its read failure, or a loading line.
 */
class RecoveredDraftItem(
    private val items: List<String>,
    private val drafts: SnapshotStateMap<String, ChatThread.RecoveredDraft>,
    private val thread: ChatThread,
    private val failures: SnapshotStateMap<String, Pair<String, ChatThread.RecoveredDraft?>>,
    private val problemDelegate: MutableState<RecoveredDraftProblem?>,
    private val openedDelegate: MutableState<RecoveredDraftProblem?>,
    private val reloadDelegate: MutableState<Int>,
    private val undoDelegate: MutableState<DiscardedDraftUndo?>,
    private val scope: CoroutineScope,
    private val close: () -> Unit,
    private val title: String,
    private val recipientLabel: (String) -> String,
    private val restoringDelegate: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // The index must lie within items, or the lookup throws.
        val key = items[i]
        val draft = drafts[key]
        DraftCard(
            sheet = recoveredDraftSheetDestination(title, recipientLabel, draft),
            saved = RecoveredDraftWords.short(thread.recoveredDraftSavedAt(key), key.startsWith("remote:")),
            preview = if (draft != null) {
                // Text made only of whitespace counts as empty, so such a draft shows the
                // attachments wording instead.
                draft.text.trim().ifEmpty { "Draft with attachments or context" }
            } else {
                // Without a loaded draft, the stored failure message is shown if there is one,
                // otherwise a loading line.
                failures[key]?.first ?: "Reading draft\u2026"
            },
            provenance = when (draft?.superseded) {
                // A null superseded flag is treated like false, so no provenance line is shown.
                true -> "Kept after a message was sent on another device"
                else -> null
            },
            length = when (draft == null) {
                // No length is shown until the draft has loaded.
                true -> null
                else -> RecoveredDraftWords.length(draft.length)
            },
            enabled = !isRestoring(restoringDelegate) && draft != null,
            opened = recoveredDraftSheetShown(drafts, failures, key) != null,
            onClear = remember(problemDelegate, openedDelegate, key) {
                ClearDraftProblemAction(key, problemDelegate, openedDelegate)
            },
            onRestore = remember(drafts, failures, key, problemDelegate, thread, reloadDelegate, openedDelegate, undoDelegate) {
                RestoreDraftAction(key, drafts, failures, thread, problemDelegate, reloadDelegate, openedDelegate, undoDelegate)
            },
            onOpen = remember(problemDelegate, scope, thread, close, key) {
                OpenDraftAction(key, scope, problemDelegate, restoringDelegate, thread, close)
            },
        )
    }

    private fun isRestoring(restoringDelegate: MutableState<Boolean>): Boolean = restoringDelegate.value
}
