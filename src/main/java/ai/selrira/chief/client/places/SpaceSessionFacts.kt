package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * Where a context's session stands and what runs it.
 *
 * A session is known by its context's id alone.
 */
data class SpaceSessionFacts(
    val contextId: String,
    val named: Boolean,
    val harness: String,
    val folder: String?,
) {
    init {
        // The context's id must pass ChatApi.isUuid and the harness must be non-empty, or the
        // precondition fails.
        pre(ChatApi.isUuid(contextId) && harness.isNotEmpty()) {
            "a session by its context's id, and what runs it"
        }
    }
}
