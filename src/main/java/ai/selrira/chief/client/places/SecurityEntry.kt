/*
 * Builds one coverage entry from a JSON object, rejecting it with null only when the id is missing
 * or fails SpacesApi.isId or the name is missing. Every other field falls back to a default
 * instead.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * One space in a security panel's coverage. `kind` says whose the panel is; a missing one
 * reads as `yours`. `sets.beyond` fills [setsBeyond].
 */
data class SecurityEntry(
    val id: String,
    val name: String,
    val kind: String,
    val plain: String,
    val pitch: String?,
    val more: String?,
    val facts: SecurityFacts,
    val offers: List<String>,
    val setsBeyond: Boolean,
) {
    companion object {
        fun of(value: JsonElement): SecurityEntry? {
            // A present id that fails SpacesApi.isId drops the whole entry, just as a missing one
            // does.
            val id = ChatJson.text(value["id"])?.takeIf { SpacesApi.isId(it) } ?: return null
            val name = ChatJson.text(value["name"]) ?: return null
            // Facts are read from the entry object itself, not a nested field, so its top-level
            // keys feed SecurityFacts.
            return SecurityEntry(
                id = id,
                name = name,
                kind = ChatJson.text(value["kind"]) ?: "yours",
                plain = ChatJson.text(value["plain"]).orEmpty(),
                pitch = ChatJson.text(value["pitch"]),
                more = ChatJson.text(value["more"]),
                facts = SecurityFacts.of(value),
                offers = words(value["offers"]),
                setsBeyond = value["sets"]["beyond"].bool == true,
            )
        }
    }
}
