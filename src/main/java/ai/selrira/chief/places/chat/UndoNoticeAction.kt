package ai.selrira.chief.places.chat

/** Runs the undo the notice offers. */
internal suspend fun undoNoteAction(shown: ChatModel.UndoNotice) {
    // The undo comes from the notice itself; nothing else changes here.
    shown.undo()
}
