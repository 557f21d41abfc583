package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.OwnerClient
import ai.selrira.chief.contract.pre

/** Pulls sync changes from the Chief. */
class SyncApi internal constructor(private val owner: OwnerClient) {

    /** Asks for the changes to these models, for this client id and cookie. */
    suspend fun pull(
        models: Set<String>, client: String, cookie: String?,
        memoryScopes: Set<String> = emptySet(), tz: String? = null,
    ): SyncAnswer {
        // Sending a model this app doesn't keep, or a malformed client id, fails here before any
        // request is made.
        pre(
            models.isNotEmpty() && models.all { it in SyncAnswer.MODELS } && CLIENT.matches(client),
        ) { "models this app keeps, and its client id" }
        pre(memoryScopes.size <= 8 && memoryScopes.all { SyncAnswer.MEMORY_SCOPE.matches(it) }) {
            "bounded valid memory map scopes"
        }
        pre(tz == null || tz.length in 1..64) { "a bounded IANA timezone" }
        val q = buildList {
            // Sorting makes the same set always give the same query string, whatever order the set
            // iterates in.
            add("models" to models.sorted().joinToString(","))
            // A null cookie is left out of the query rather than sent as an empty value.
            add("client" to client); cookie?.let { add("cookie" to it) }
            if (memoryScopes.isNotEmpty()) add("memoryScopes" to memoryScopes.sorted().joinToString(","))
            if (tz != null) add("tz" to tz)
        }
        val raw =
            try { owner.getV2("/sync", q) } catch (e: ChiefError) {
                // On a 404, fall back to the older route, unless the memory map was asked for.
                if (e.status == 404 && "memory_map" !in models) owner.get("/sync", q) else throw e
            }
        return SyncAnswer.of(raw)
    }

    private companion object {
        /**
         * Eight to 64 letters, digits, underscores or hyphens, with nothing else before or after.
         */
        val CLIENT = Regex("^[A-Za-z0-9_-]{8,64}$")
    }
}
