/*
 * Records on the server that a Seen message's revision was looked at; a ChiefError is only logged
 * with its raw code, while other throwables propagate.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.memoryMap
import android.util.Log
import kotlinx.coroutines.CoroutineScope

class MemoryMapSeenCoroutine(private val api: ChiefApi, private val message: MemoryPageMessage, ) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A message of any other kind throws ClassCastException.
            api.memoryMap.seen((message as MemoryPageMessage.Seen).revision)
        } catch (e: ChiefError) {
            Log.i("memory", "the look was not recorded: " + e.code.raw)
        }
    }
}
