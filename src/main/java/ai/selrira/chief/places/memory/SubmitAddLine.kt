package ai.selrira.chief.places.memory

import androidx.compose.runtime.MutableState

/**
 * Adds the typed line to the card. Once it has been taken, the composer
 * closes, and the draft is cleared only if it still holds what was sent.
 */
internal suspend fun ProjectsModel.submitAddLine(
    typed: String,
    draft: MutableState<String>,
    open: MutableState<Boolean>,
) {
    if (addCardLine(typed)) {
        // The draft may have changed while the add was in flight, so newer typing is kept.
        if (draft.value == typed) draft.value = ""
        open.value = false
    }
}
