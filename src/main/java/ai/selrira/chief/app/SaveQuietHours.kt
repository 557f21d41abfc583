package ai.selrira.chief.app

import ai.selrira.chief.client.places.QuietHours

import androidx.compose.runtime.MutableState

/** Persist a quiet-hours preference, clearing the dirty mark once it saves without a failure. */
internal suspend fun saveQuietHours(
    choices: NotificationChoices,
    hours: QuietHours?,
    dirty: MutableState<Boolean>,
) {
    choices.setQuietHours(hours)
    // failure is read after the save; when set, dirty stays true, keeping the unsaved mark.
    if (choices.failure == null) {
        dirty.value = false
    }
}
