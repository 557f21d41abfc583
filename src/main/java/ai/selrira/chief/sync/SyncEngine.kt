/*
 * Keeps on-device sync state in step with the backend for whoever `signedIn` reports. Reads go
 * straight to `SyncStore` and return empty or null when nobody is signed in. Pulls fetch answers
 * with the stored place's client and cookie, apply them through the store, and announce the
 * touched model names on `updates`. `mutate` records a pending mutation, runs the caller's write,
 * then settles it and re-pulls that model, or rolls the record back if anything throws.
 */
package ai.selrira.chief.sync

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryMapRead
import ai.selrira.chief.client.places.SyncAnswer
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Converges on-device state with the backend.
 */
class SyncEngine(
    private val store: SyncStore,
    private val signedIn: () -> Pair<String, String>?,
) {
    /**
     * Both pull methods hold this across the place lookup, the network call and the apply, so a
     * second pull reads the place only after the first answer has been applied.
     */
    private val pulling = Mutex()
    /**
     * `tryEmit` never suspends a pull. With no subscribers the set is dropped. If a subscriber
     * falls 32 sets behind, `tryEmit` fails and that set is lost.
     */
    private val _updates = MutableSharedFlow<Set<String>>(extraBufferCapacity = 32)
    val updates: SharedFlow<Set<String>> = _updates.asSharedFlow()

    suspend fun kept(model: String): Map<String, JsonObject> {
        pre(model in SyncAnswer.MODELS) { "a model this app keeps" }
        val (owner, audience) = signedIn() ?: return emptyMap()
        return store.objects(owner, audience, model)
    }

    suspend fun keptMemoryMap(scope: String): MemoryMapRead? {
        pre(SyncAnswer.MEMORY_SCOPE.matches(scope)) { "a valid memory_map scope" }
        val (owner, audience) = signedIn() ?: return null
        // `memory_map` objects are keyed by scope. A missing key or data that `fromWire` rejects
        // yields null, and the scope is not touched.
        val data = store.objects(owner, audience, "memory_map")[scope] ?: return null
        val read = MemoryMapRead.fromWire(data) ?: return null
        // Only a successful read marks the scope as used.
        store.touchMemoryScope(owner, audience, scope)
        return read
    }

    /** Pulls the given models and applies their keyed changes and resets. */
    suspend fun pull(
        api: ChiefApi,
        models: Set<String>,
    ): Boolean {
        pre(models.isNotEmpty() && models.all { it in SyncAnswer.MODELS }) {
            "models this app keeps"
        }
        val (owner, audience) = signedIn() ?: return false
        return pulling.withLock {
            val place = store.place(owner, audience) ?: return false
            val answer =
                api.sync.pull(
                    models = models,
                    client = place.client,
                    cookie = place.cookie,
                )
            val applied = store.apply(owner, audience, answer)
            // This is checked only when the apply succeeded. For example, asking for {"a"} and
            // getting reset {"a","b"} fails it.
            post(!applied || answer.reset.all { it in models }) { "only the models asked are reset" }
            // For example, reset {"a"} plus changes to "a" and "b" emits {"a","b"}. When both are
            // empty, nothing is emitted.
            if (applied) {
                (answer.reset + answer.changes.map { it.model })
                    .toSet()
                    .takeIf { it.isNotEmpty() }
                    ?.let { _updates.tryEmit(it) }
            }
            applied
        }
    }

    suspend fun pullMemoryMap(
        api: ChiefApi,
        scopes: Set<String>,
        timezone: String?,
    ): Boolean {
        // At most 8 scopes are sent in one request.
        pre(scopes.isNotEmpty() && scopes.size <= 8 && scopes.all(SyncAnswer.MEMORY_SCOPE::matches)) {
            "bounded valid memory_map scopes"
        }
        pre(timezone == null || timezone.length in 1..64) { "a bounded timezone" }
        val (owner, audience) = signedIn() ?: return false
        return pulling.withLock {
            val place = store.place(owner, audience) ?: return false
            val answer =
                api.sync.pull(
                    models = setOf("memory_map"),
                    client = place.client,
                    cookie = place.cookie,
                    memoryScopes = scopes,
                    tz = timezone,
                )
            val applied = store.apply(owner, audience, answer)
            // Only "memory_map" is announced, whatever models the changes name.
            if (applied && (answer.changes.isNotEmpty() || "memory_map" in answer.reset)) {
                _updates.tryEmit(setOf("memory_map"))
            }
            applied
        }
    }

    /** Best-effort pull; a [ChiefError] yields false. */
    suspend fun pullInBackground(
        api: ChiefApi,
        models: Set<String>,
    ): Boolean = try {
        pull(api, models)
    } catch (_: ChiefError) {
        false
    }

    /** Records the mutation before the write, settles it after, and rolls it back if the write fails. */
    suspend fun <T> mutate(
        api: ChiefApi,
        model: String,
        id: String,
        op: SyncMutationOp,
        patch: JsonObject? = null,
        write: suspend (mutationId: String) -> T,
    ): T {
        pre(
            model in SyncAnswer.MODELS &&
                model !in SyncAnswer.READ_ONLY_MODELS &&
                id.isNotEmpty() &&
                id.length <= 200,
        ) {
            "a valid mutable sync target"
        }
        pre(op != SyncMutationOp.PATCH || patch != null) { "a patch mutation carries patch fields" }

        val identity = signedIn()
        // A fresh id is made on every call and handed to `write`, so the backend call can carry
        // the same id the store recorded.
        val mutationId = "sync:${UUID.randomUUID()}"
        // This is false when nobody is signed in or the store declines to record. The write still
        // runs, but there is no settle, re-pull or rollback.
        val recorded =
            identity != null &&
                store.recordMutation(
                    account = identity.first,
                    origin = identity.second,
                    id = mutationId,
                    model = model,
                    objectId = id,
                    op = op,
                    patch = patch,
                )
        try {
            val result = write(mutationId)
            if (!recorded || identity == null) return result
            store.settleMutation(identity.first, identity.second, mutationId)
            // `pull` checks `signedIn` again and waits for the shared mutex. Its result is
            // ignored.
            try {
                pull(api, setOf(model))
            } catch (_: ChiefError) {
                // A failed pull after a settled write is ignored.
            }
            return result
        } catch (error: Throwable) {
            if (recorded && identity != null) {
                store.rollbackMutation(identity.first, identity.second, mutationId)
            }
            throw error
        }
    }
}
