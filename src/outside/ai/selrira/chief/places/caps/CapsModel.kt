package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.sync.SyncEngine
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads the capabilities on screen straight off the chief. attempt() wraps each read
 * the same way.
 *
 * It can also sync this phone's own data into the chief first — see [sync]. The sync
 * call itself lives in [syncTask], which is never awaited inside load().
 */
class CapsModel(
    /**
     * Ships this device's data to the chief. Null means no data source — the read
     * still happens, the data sync quietly doesn't.
     */
    val sync: SyncEngine? = null,
    /** Supplies the chief the sync writes to; only asked when there is a [sync]. */
    val chiefApiProvider: (() -> ChiefApi?)? = null,
) {
    suspend fun load(api: CapsApi): Reads = coroutineScope {
        // Fire the sync, don't await the result.
        val sync = sync
        if (sync != null) {
            // The provider is asked only once a sync engine exists; a null chief skips the sync
            // and the reads still run.
            val chiefApi = chiefApiProvider?.invoke()
            if (chiefApi != null) {
                // coroutineScope still waits for this child before load() returns, so the sync's
                // time counts toward load(); if syncTask throws, the scope cancels the reads
                // below.
                async { syncTask(sync, chiefApi) }
            }
        }
        // Every read starts here at once, so load() takes about as long as the slowest one.
        val capabilities = async { attempt { api.list() } }
        // The kinds this phone proves itself alongside (keptCaps, callsCaps,
        // publicCaps) plus the whole directory, each read on its own.
        val kept = async { attempt { api.keptCaps() } }
        val calls = async { callsCaps(api) }
        val publicCaps = async { attempt { api.publicCaps() } }
        val directory = async { directoryCaps(api) }
        // The chief's run history, so the page can tell proving from working.
        val runs = async { attempt { api.runs.list() } }
        Reads(
            capabilities = capabilities.await(),
            keptCaps = kept.await(),
            callsCaps = calls.await(),
            publicCaps = publicCaps.await(),
            directoryCaps = directory.await(),
            runs = runs.await(),
        )
    }
}
