package ai.selrira.chief.places.account

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.sync.SyncEngine

/**
 *  Pulls the settings again; a ChiefError counts as false.
 */
suspend fun AccountModelPull(engine: SyncEngine, api: ChiefApi): Boolean =
    try {
        engine.pull(api, setOf("setting"))
    } catch (e: ChiefError) {
        // Only ChiefError becomes false; any other exception still reaches the caller.
        false
    }
