/*
 * Turns one JSON element into a UseEvent, reading every field leniently except the id. Each party
 * is parsed by UseParty.of, so a missing or id-less party becomes null, and absent text fields
 * become empty strings, except source, which stays null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

/** One recorded use: what happened, to whom, named in plain words. */
data class UseEvent(
    val id: String,
    val at: String,
    val source: String?,
    val person: UseParty?,
    val agent: UseParty?,
    val cap: UseParty?,
    val key: UseParty?,
    val space: UseParty?,
    val what: String,
    val outcome: String,
    val handles: List<String>?,
) {
    init { pre(id.isNotEmpty()) { "an event has an id" } }

    companion object {
        fun of(value: kotlinx.serialization.json.JsonElement): UseEvent? {
            // Without id text there is no event, so this returns null instead of building one.
            val id = ChatJson.text(value["id"]) ?: return null
            // Handles keep only their string entries and stay null when no array came back.
            return UseEvent(
                id = id, at = value["at"].string.orEmpty(),
                source = value["source"].string,
                person = UseParty.of(value["person"]), agent = UseParty.of(value["agent"]),
                cap = UseParty.of(value["cap"]), key = UseParty.of(value["key"]),
                space = UseParty.of(value["space"]),
                what = value["what"].string.orEmpty(),
                outcome = value["outcome"].string.orEmpty(),
                handles = value["handles"].array?.mapNotNull { it.string },
            )
        }
    }
}
