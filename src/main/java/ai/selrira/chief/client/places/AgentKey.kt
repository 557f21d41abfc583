/*
 * Reads one key entry from a JSON answer into an AgentKey. Its title falls back from name to
 * service to handle.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** A key of the agent. */
class AgentKey(val handle: String, val name: String?, val service: String?, val account: String?, val keyId: String?, val enabled: Boolean?) {
    /** What to call the key: its name, else its service, else its handle. */
    val title: String
        get() = AgentsPlaceApi.words(name) ?: AgentsPlaceApi.words(service) ?: handle

    companion object {
        fun of(value: JsonElement): AgentKey? {
            // An entry without a non-empty handle gives null, so a list of entries can drop it
            // with mapNotNull.
            val handle = get(value, "handle").string?.takeIf { it.isNotEmpty() } ?: return null
            // An id that is empty or longer than 40 characters becomes null. These are the same
            // bounds AgentKeysChoice.Only sets for ids.
            return AgentKey(
                handle,
                get(value, "name").string,
                get(value, "service").string,
                get(value, "account").string,
                get(value, "id").string?.takeIf { it.isNotEmpty() && it.length <= 40 },
                get(value, "enabled").bool,
            )
        }
    }
}
