package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.string
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A party to an event: a comparable [id] plus what resolved about it ([title] falls back to
 * name, then label, then id).
 */
class StreamParty(
    val id: String,
    val name: String?,
    private val label: String?,
    /** Its picture, if any. */
    val picture: Picture?,
) {
    init {
        pre(id.isNotEmpty()) { "a party has an id" }
    }

    /**
     * Only null falls through, so an empty name still wins over label and id.
     */
    val title: String get() = name ?: label ?: id

    companion object {
        /** Parses one party, or null without an id. */
        fun of(element: JsonElement?): StreamParty? {
            // element may be null. A party without an id parses to null, so the event gets a null
            // field rather than a failed parse.
            val id = ChatJson.text(element["id"]) ?: return null
            return StreamParty(
                id = id,
                name = element["name"].string,
                label = element["label"].string,
                picture = Picture.of(element["picture"]),
            )
        }
    }
}
