package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getString

import kotlinx.serialization.json.JsonElement

/** A key of the agent. */
class AgentKey(val handle: String, val name: String?, val service: String?, val account: String?, val keyId: String?, val enabled: Boolean?) {
    /** What to call the key: its name, else its service, else its handle. */
    val title: String
        get() = AgentsPlaceApi.words(name) ?: AgentsPlaceApi.words(service) ?: handle

    companion object {
        fun of(value: JsonElement): AgentKey? {
            // A key without a non-empty handle is dropped, since the handle is the last fallback
            // for the title.
            val handle = get(value, "handle").getString()?.takeIf { it.isNotEmpty() } ?: return null
            return AgentKey(
                handle,
                get(value, "name").getString(),
                get(value, "service").getString(),
                get(value, "account").getString(),
                get(value, "id").getString()?.takeIf { it.isNotEmpty() && it.length <= 40 },
                get(value, "enabled").getBool(),
            )
        }
    }
}
