package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** A thing that DRAWS on a key, named by what it is and the name the viewer knows it by. */
data class KeyUse(
    val kind: String,
    val id: String,
    val label: String?,
    val title: String?,
    val name: String?,
) {
    /** The name this thing is named by, whichever the catalog sent, else its id. */
    val words: String get() = label ?: title ?: name ?: id

    companion object {
        /** Null when the kind or the id is missing. */
        fun of(value: JsonElement): KeyUse? {
            // Both kind and id are needed. Without an id, words would have nothing left to fall
            // back on.
            val kind = ChatJson.text(value["kind"]) ?: return null
            val id = ChatJson.text(value["id"]) ?: return null
            // Label, title and name are each optional.
            return KeyUse(kind, id, value["label"].string, value["title"].string, value["name"].string)
        }
    }
}
