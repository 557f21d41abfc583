package ai.selrira.chief.places.memory

import androidx.compose.runtime.MutableState

/**
 * Run a full load while the pull-to-refresh spinner is held.
 */
suspend fun MemoryModel.loadWhileRefreshing(refreshing: MutableState<Boolean>) {
    refreshing.value = true
    try {
        load()
    } finally {
        // In finally so a failed or cancelled load still releases the spinner.
        refreshing.value = false
    }
}
