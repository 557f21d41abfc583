package ai.selrira.chief.places.keys

import androidx.compose.runtime.MutableState

/** Searches for servers matching the current search text. */
internal suspend fun keyCatalogueFindServers(
    model: KeysModel,
    search: MutableState<String>,
) {
    // The search text is read when this runs, not earlier.
    model.findServers(search.value)
}
