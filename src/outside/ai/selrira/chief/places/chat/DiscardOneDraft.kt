/*
 * Discards one recovered draft when invoked: it looks up the draft for its key through shown, then
 * passes it to discard as a one-element list with the thread and state holders.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

private class DiscardOneDraft(private val key: String, private val drafts: SnapshotStateMap<String, ChatThread.RecoveredDraft>, private val failures: SnapshotStateMap<String, Any?>, private val thread: ChatThread, private val problemDelegate: MutableState<Any?>, private val reloadDelegate: MutableState<Any?>, private val openedDelegate: MutableState<Any?>, private val undoDelegate: MutableState<Any?>) : Function0<Unit> {
    override fun invoke() {
        // When shown returns null, nothing is discarded.
        shown(drafts, failures, key)?.let { draft -> discard(thread, problemDelegate, reloadDelegate, openedDelegate, undoDelegate, listOf(draft)) }
    }
}
