/*
 * Builds a full-computer notice from a JSON object, trimming each text field to a fixed length and
 * falling back to defaults. It returns null only when the value is absent or not an object.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A full-computer notice: the level name, its words, a warning, and an optional relative or https link. */
data class SpaceFullComputer(val name: String, val words: String, val warning: String, private val url: String?) {
    init {
        // The of factory never trips this check, since an empty or missing level name falls back
        // to "Full computer".
        pre(name.isNotEmpty()) { "the level is named" }
    }

    companion object {
        fun of(value: JsonElement?): SpaceFullComputer? {
            if (value?.obj == null) return null
            return SpaceFullComputer(
                name = ChatJson.text(value["levelName"])?.take(40)?.ifEmpty { null } ?: "Full computer",
                words = ChatJson.text(value["words"])?.take(400) ?: "",
                warning = ChatJson.text(value["warning"])?.take(1000) ?: "",
                url = ChatJson.text(value["url"])?.take(500)?.takeIf { it.startsWith("/") || it.startsWith("https://") },
            )
        }
    }
}
