/*
 * Records that a world revision was seen, together with its positions; a ChiefError is logged at
 * info level and swallowed, while any other throwable propagates.
 */
package ai.selrira.chief.places.world

import kotlinx.serialization.json.JsonObject
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.world

import android.util.Log

import androidx.compose.runtime.State

internal suspend fun worldMapBridgeSeen(message: WorldPageMessage.Seen, latestApi: State<ChiefApi>) {
    // Missing positions are sent as an empty JSON object instead of null.
    try { latestApi.value.world.seen(message.revision, message.positions ?: JsonObject(emptyMap())) }
    catch (e: ChiefError) { Log.i("world", "the look was not recorded: ${e.code.raw}") }
}
