/*
 * Reads one cap that a Space can reach from JSON. It returns null when there is no capId and fills
 * every other field with a default.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

public data class SpaceReach(
    val id: String,
    val title: String,
    val kind: String,
    val from: SpacePersonRef?,
    val live: Boolean,
    val low: Boolean,
    val turnsLeft: Int?,
) {
    init {
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a cap has an id and a title" }
        pre((turnsLeft ?: 0) >= 0) { "turns left are not negative" }
    }

    /** Whether this cap is one of the Space's own: its conversation or its memory. */
    val spacesOwn: Boolean get() = kind == "conversation" || kind == "memory"

    public companion object {
        public fun of(value: JsonElement): SpaceReach? {
            val id = ChatJson.text(value["capId"]) ?: return null
            val title = ChatJson.text(value["title"]) ?: "A cap"
            val kind = ChatJson.text(value["kind"]) ?: "brought"
            val from = SpacePersonRef.of(value["from"])
            // Unlike low, live defaults to true when absent, so a cap counts as live unless the
            // reply says otherwise.
            val live = value["live"].bool ?: true
            val low = value["low"].bool == true
            // Negative counts are clamped, so a turnsLeft of -3 becomes 0 and passes the init
            // check. A missing value stays null.
            val turnsLeft = ChatJson.int(value["turnsLeft"])?.toInt()?.coerceAtLeast(0)
            return SpaceReach(id, title, kind, from, live, low, turnsLeft)
        }
    }
}
