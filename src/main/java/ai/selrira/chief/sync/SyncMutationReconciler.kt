package ai.selrira.chief.sync

import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * applyOne applies one mutation onto the object the device currently holds. A patch merges over the
 * base, a delete removes. Observable effect: exactly the patch's fields change, everything else
 * (including every field the mutation did not name) survives. Empty patch changes nothing; patch
 * over a missing base still materialises only the patched fields.
 */
object SyncMutationReconciler {
    /**
     * The patch is put after the base, so the patch wins on shared keys: base {a:1, b:2} with
     * patch {b:3} gives {a:1, b:3}. A null base gives just the patch fields.
     */
    fun merge(base: JsonObject?, patch: JsonObject): JsonObject {
        val merged = JsonObject(
            buildMap<String, JsonElement> {
                if (base != null) putAll(base)
                putAll(patch)
            }
        )
        post(patch.keys.all { merged[it] == patch[it] }) { "patch keys applied" }
        return merged
    }

    fun applyOne(objects: MutableMap<String, JsonObject>, mutation: SyncMutationRecord) {
        when (mutation.op) {
            SyncMutationOp.DELETE -> {
                objects.remove(mutation.objectId)
                post(!objects.containsKey(mutation.objectId)) { "deleted object removed" }
            }
            SyncMutationOp.PATCH -> {
                // The `!!` holds because the record's init requires a patch for every PATCH
                // mutation.
                val merged = merge(objects[mutation.objectId], mutation.patch!!)
                objects[mutation.objectId] = merged
                post(objects[mutation.objectId] == merged) { "patched object stored" }
            }
        }
    }

    // Rebuilds the target's object without it: its prior snapshot (if any), then every remaining
    // mutation on the same object, in creation order.
    fun rollbackObject(target: SyncMutationRecord, remaining: List<SyncMutationRecord>): JsonObject? {
        // If the target were still in `remaining`, it would be applied again over its own prior
        // snapshot.
        pre(remaining.none { it.id == target.id }) { "rolled-back mutation already removed from remaining" }
        val objects = LinkedHashMap<String, JsonObject>()
        // A created object (hadPrior false) starts from nothing. With no later mutations the
        // result is null, meaning the object should not exist.
        if (target.hadPrior && target.snapshot != null) {
            objects[target.objectId] = target.snapshot
        }
        // Matching on model as well as objectId keeps another model's object with the same id out.
        // sortedBy is stable, so mutations with equal createdAt keep their list order.
        remaining
            .filter { it.model == target.model && it.objectId == target.objectId }
            .sortedBy { it.createdAt }
            .forEach { applyOne(objects, it) }
        return objects[target.objectId]
    }
}
