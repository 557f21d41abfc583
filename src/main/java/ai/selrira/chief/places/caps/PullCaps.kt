package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.sync.SyncEngine

/**
 * Pulls the cap rows through the sync engine. Returns the engine's result;
 * a [ChiefError] counts as false.
 */
suspend fun pullCaps(engine: SyncEngine, api: ChiefApi): Boolean =
    try { engine.pull(api, setOf("cap")) }
    catch (e: ChiefError) { false }
