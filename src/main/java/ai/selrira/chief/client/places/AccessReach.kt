/*
 * Reads an access reach from a JSON object, keeping it only when the level is in AgentLevel.IDS
 * and both the name and the place are present; the constructor repeats these checks through pre,
 * and of tests them first.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One plain sentence about how far things reach. */
data class AccessReach(
    val level: String,
    val levelName: String,
    val where: String,
) {
    init {
        pre(level in AgentLevel.IDS && levelName.isNotBlank() && where.isNotBlank()) {
            "a known level, named, and where"
        }
    }

    companion object {
        fun of(value: JsonElement?): AccessReach? {
            if (value !is JsonObject) return null
            val level = ChatJson.text(value["level"]) ?: return null
            if (level !in AgentLevel.IDS) return null
            // Trimming comes before the 40-character cut, so a name made only of spaces becomes
            // empty and the whole reach is rejected.
            val name = ChatJson.text(value["levelName"])?.trim()?.take(40)
                ?.takeIf { it.isNotEmpty() } ?: return null
            val where = ChatJson.text(value["where"])?.trim()?.take(200)
                ?.takeIf { it.isNotEmpty() } ?: return null
            return AccessReach(level, name, where)
        }
    }
}
