package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A caller level on a space, read best-effort.
 *
 *  A missing key, a missing or over-long name, or an unknown level returns null
 *  rather than guessing; a missing system name reads as "Its system".
 *
 *  [level] is one of [LEVELS]: "space", "local" or "full".
 */
data class SpaceSystemLevel(
    val keyId: String,
    val name: String,
    val systemName: String,
    val level: String,
    val fullUntil: String?,
    val fullWarning: String,
    val reachNote: String,
) {
    init {
        pre(keyId.isNotEmpty() && name.isNotEmpty() && name.length <= 64 && level in LEVELS) {
            "a key, an agent by its name there, and one of the three levels"
        }
    }

    companion object {
        /** The caller levels [SpaceSystemLevel] reads. */
        val LEVELS: List<String> = listOf("space", "local", "full")

        fun of(element: JsonElement?): SpaceSystemLevel? {
            // Anything other than an object yields null before any field is read.
            element?.obj ?: return null
            // The key is cut to 200 characters before the emptiness check, so a long key is kept
            // shortened.
            val keyId = (ChatJson.text(element?.get("keyId"))
                ?.take(200)?.takeIf(String::isNotEmpty)) ?: return null
            // An over-long name is not truncated: it drops the whole level, since init rejects
            // names over 64.
            val name = (ChatJson.text(element?.get("name"))
                ?.takeIf { it.isNotEmpty() && it.length <= 64 }) ?: return null
            // The three levels, or null. An endpoint that grows a level learns
            // nothing here until this vocabulary does too.
            val level = (ChatJson.text(element?.get("level"))?.takeIf { it in LEVELS })
                ?: return null
            // Only the required fields can null the result. Optional texts are cut (60, 40, 2000),
            // and a missing warning or note reads as empty.
            return SpaceSystemLevel(
                keyId = keyId,
                name = name,
                systemName = (ChatJson.text(element?.get("systemName"))
                    ?.take(60)?.takeIf(String::isNotEmpty) ?: "Its system"),
                level = level,
                fullUntil = ChatJson.text(element?.get("fullUntil"))
                    ?.take(40)?.takeIf(String::isNotEmpty),
                fullWarning = ChatJson.text(element?.get("fullWarning")).orEmpty().take(2000),
                reachNote = ChatJson.text(element?.get("reachNote")).orEmpty().take(2000),
            )
        }
    }
}
