package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/**
 * One event of a Space's stream, as the server tells it.
 */
data class SpaceStreamEvent(
    val id: String,
    val at: Instant?,
    val source: String?,
    /** The person's id. */
    val personId: String?,
    /** Who did it. */
    val person: String?,
    /** The agent that acted. */
    val agent: String?,
    /** The capability used. */
    val cap: String?,
    /** The key that signed. */
    val key: String?,
    /** The Space involved. */
    val space: String?,
    /** What happened. */
    val what: String,
    val outcome: String,
) {
    init {
        // Only id and what are required; every other field may be null, so readers must handle
        // absent parties.
        pre(id.isNotEmpty() && what.isNotEmpty()) { "an event has an id and says what happened" }
    }

    companion object {
        /** From the server's own event row; one without an `id` or a `what` is no event. */
        fun of(value: JsonElement): SpaceStreamEvent? {
            /**
             * A party of the event, by the server's own words: a name, then a label,
             * then the bare id.
             */
            fun party(element: JsonElement, field: String): String? {
                // A field absent from the row gives null for that party.
                val row = element[field] ?: return null
                return ChatJson.text(row["name"]) ?: ChatJson.text(row["label"]) ?: ChatJson.text(row["id"])
            }

            val id = ChatJson.text(value["id"]) ?: return null
            val what = ChatJson.text(value["what"]) ?: return null
            // `person` holds the display form (name, then label, then id), while `personId` keeps
            // only the bare id. An event without an `outcome` counts as `ok`.
            return SpaceStreamEvent(
                id = id,
                at = ChatJson.date(value["at"]),
                source = ChatJson.text(value["source"]),
                personId = ChatJson.text(value["person"]["id"]),
                person = party(value, "person"),
                agent = party(value, "agent"),
                cap = party(value, "cap"),
                key = party(value, "key"),
                space = party(value, "space"),
                what = what,
                outcome = ChatJson.text(value["outcome"]) ?: "ok",
            )
        }
    }
}
