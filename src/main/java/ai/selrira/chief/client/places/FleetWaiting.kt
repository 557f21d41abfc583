package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** An agent that is waiting. A wait without a slug is never built. */
class FleetWaiting(val slug: String, val state: String?, val since: String?, val waitReason: String?) {
    // INVARIANT: a wait names its agent.
    init {
        pre(slug.isNotEmpty()) { "a wait names its agent" }
    }

    /** Identity of a wait: its agent and its state. */
    val id: String get() = "$slug:${state ?: ""}"

    /** It waits on a machine. */
    val forMachine: Boolean get() = state == "awaiting_machine" || state == "placed"

    companion object {
        /** A slug longer than 190 characters or not a valid ref yields no wait. */
        fun of(value: JsonElement): FleetWaiting? {
            // A slug that is missing, longer than 190 characters or not a ref gives null here
            // rather than reaching the constructor's `pre`.
            val slug = value["slug"].string?.takeIf { it.length <= 190 && AgentsPlaceApi.isRef(it) } ?: return null
            // Only the slug is required. State, since and waitReason stay null when missing.
            return FleetWaiting(slug, value["state"].string, value["since"].string, value["waitReason"].string)
        }
    }
}
