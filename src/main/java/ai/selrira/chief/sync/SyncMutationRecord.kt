package ai.selrira.chief.sync

import ai.selrira.chief.client.places.SyncAnswer
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/**
 * One pending mutation, as the offline outbox keeps it.
 *
 * `snapshot` is the object as the device held it BEFORE the mutation, so a discarded mutation can
 * be undone exactly. A created object has no prior (`hadPrior` is false), so undoing it removes it.
 */
data class SyncMutationRecord(
    val id: String,
    val model: String,
    val objectId: String,
    val op: SyncMutationOp,
    val hadPrior: Boolean,
    val snapshot: JsonObject?,
    val patch: JsonObject?,
    val createdAt: Long,
) {
    init {
        // These bounds hold for every stored record.
        pre(id.isNotEmpty() && id.length <= 120) { "a bounded mutation id" }
        pre(SyncAnswer.MODELS.contains(model)) { "a model this app keeps" }
        pre(objectId.isNotEmpty() && objectId.length <= 200) { "an object id" }
        // A snapshot without hadPrior is allowed, but rollback ignores it.
        pre(!hadPrior || snapshot != null) { "a prior object carries its snapshot" }
        // DELETE may carry a null patch. applyOne only reads the patch for PATCH.
        pre(op != SyncMutationOp.PATCH || patch != null) { "a patch mutation carries patch fields" }
    }
}
