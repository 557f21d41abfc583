/*
 * Holds one agent's chosen level and turns it into a JSON object to send. init rejects a name
 * outside 1 to 64 characters, and an until that is given for a level other than FULL or isn't in
 * FULL_UNTIL.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One level chosen for one agent. */
class SystemAgentChoice(
    val name: String,
    private val joined: Boolean,
    private val level: AgentSystemLevel,
    private val paused: Boolean? = null,
    private val until: String? = null,
) {
    init {
        pre(name.isNotEmpty() && name.length <= 64) { "an agent by its name" }
        pre(until == null || (level == AgentSystemLevel.FULL && until in AgentSystemWords.FULL_UNTIL)) {
            "how long, only for Full computer"
        }
    }

    /**
     * When paused and until are left out, they reach objectOf as null.
     */
    fun json(): JsonElement = ChiefJson.objectOf(
        "name" to name,
        "joined" to joined,
        "level" to level.raw,
        "paused" to paused,
        "until" to until,
    )
}
