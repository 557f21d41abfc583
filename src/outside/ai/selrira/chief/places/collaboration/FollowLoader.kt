package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.collaboration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Follow actions start loading settings in the background, then load spaces
 * unless a space is already selected.
 *
 * It returns the spaces paired with the settings.
 */
class FollowLoader(
    private val selectedSpace: String?,
    private val api: ChiefApi,
) {
    suspend fun CoroutineScope.load(): Pair<List<Any>, Any?> {
        // Settings start first so the request overlaps the spaces call below.
        val settingsRequest: Deferred<Any?> =
            async { api.collaboration.settings() }
        val spacesResult: List<Any> =
            if (selectedSpace != null) {
                // With a space already selected, the spaces list is not fetched and stays empty.
                emptyList()
            } else {
                api.spaces.list(includeArchived = true)
            }
        // The pair is returned only after both requests finish.
        return spacesResult to settingsRequest.await()
    }
}
