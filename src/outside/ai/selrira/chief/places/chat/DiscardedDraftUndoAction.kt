/*
 * Calls the undo callback with the discarded draft's id when invoked.
 */
package ai.selrira.chief.places.chat

class DiscardedDraftUndoAction(
    private val undo: (String) -> Unit,
    private val entry: ChatThread.DiscardedDraft,
) : () -> Unit {

    override fun invoke() {
        undo(entry.id)
    }
}
