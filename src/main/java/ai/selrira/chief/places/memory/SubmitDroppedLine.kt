package ai.selrira.chief.places.memory

import androidx.compose.runtime.MutableState

/** Adds the draft as a card line and closes the composer once it has been taken. */
internal suspend fun ProjectsModel.submitDroppedLine(
    draft: MutableState<String>,
    open: MutableState<Boolean>,
) {
    // Unlike submitAddLine, the draft is never cleared here; only the composer closes.
    if (addCardLine(draft.value)) open.value = false
}
