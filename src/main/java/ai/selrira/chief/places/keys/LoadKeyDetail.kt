package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

/** Loads one key's detail and clears the refreshing flag when done, whether or not the load succeeded. */
internal suspend fun loadKeyDetail(
    detail: KeyDetailModel,
    refreshing: MutableState<Boolean>,
) {
    try {
        detail.load()
    } finally {
        // Runs even if load throws or the coroutine is cancelled, so the refreshing flag never
        // stays set; the exception still propagates.
        refreshing.value = false
    }
}
