package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.sync.SyncMutationOp

import kotlinx.serialization.json.JsonObject

/** Run a tap's work, through the sync engine as a patch when there is a mutation to record. */
suspend fun actDone(
    engine: SyncEngine?,
    syncMutation: Triple<String, String, JsonObject?>?,
    api: ChiefApi,
    work: suspend () -> String,
): String {
    // Work is recorded as a patch only when both an engine and a mutation exist; otherwise it runs
    // unrecorded.
    return if (engine != null && syncMutation != null) {
        val (entity, id, payload) = syncMutation
        // A null payload is patched as an empty object.
        engine.mutate(api, entity, id, SyncMutationOp.PATCH, payload ?: JsonObject(emptyMap())) { work() }
    } else {
        work()
    }
}
