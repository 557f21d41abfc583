package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/**
 * A request to connect an agent under a name, with the keys it may use and whether it may connect.
 * The grant also carries fixed capability and limit ceilings.
 */
class AgentConnectRequest(name: String, private val keys: AgentKeysChoice, private val mayConnect: Boolean) {
    /**
     * Trimmed before the length check, so "  a  " counts as one character and an all-space name
     * fails.
     */
    private val name: String = name.trim()

    init {
        pre(this.name.isNotEmpty() && this.name.length <= 80) { "a name of 1 to 80 characters" }
    }

    fun json(): JsonObject {
        val keyIds = when (val keys = keys) {
            AgentKeysChoice.All -> "all"
            is AgentKeysChoice.Only -> keys.ids.map { mapOf("keyId" to it) }
        }
        // The ceilings are fixed: 86,400 seconds is one day of capability lifetime.
        val grant = ChiefJson.objectOf(
            "keys" to keyIds,
            "connect" to mayConnect,
            "maxCapTtlSeconds" to 86_400,
            "maxActiveCaps" to 10,
            "limitCeilings" to mapOf("runsPerHour" to 60, "maxRecipients" to 10),
        )
        return ChiefJson.objectOf("name" to name, "grant" to grant)
    }
}
