package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

/** Saves the webhook from the form fields and closes the screen on success. */
internal suspend fun keyCatalogueAddWebhook(
    model: KeysModel,
    done: () -> Unit,
    hookName: MutableState<String>,
    hookUrl: MutableState<String>,
    hookNotes: MutableState<String>,
) {
    val okay = model.addWebhook(
        newName = hookName.value,
        newUrl = hookUrl.value,
        newNotes = hookNotes.value,
    )
    // On failure the screen stays open and the form fields are left unchanged here.
    if (okay) done()
}
