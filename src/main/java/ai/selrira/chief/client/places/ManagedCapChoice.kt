package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * A cap the people chose when naming the agent, by the id setup offered it. The wire takes the bare
 * id, or `{capId, enabled:false}` to decline one.
 */
class ManagedCapChoice(val capId: String, val enabled: Boolean = true) {
    init {
        // An empty id is refused; 80 characters is the longest accepted.
        pre(capId.length in 1..80) { "a cap by its id" }
    }

    /**
     * An enabled cap goes out as the bare id string; only a decline needs the object form.
     */
    fun json(): JsonElement =
        if (enabled) JsonPrimitive(capId)
        else ChiefJson.objectOf("capId" to capId, "enabled" to false)
}
