/*
 * Parses one addable cap from server JSON into a data class whose constructor requires a non-empty
 * id and title. The companion's of returns null without a capId and fills defaults for the other
 * fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/*
 * The client's view of a cap that can be added, with the spaces it is in.
 */
public data class SpaceAddableCap(
    val capId: String,
    val title: String,
    val summary: String,
    val label: String,
    val neverExpires: Boolean,
    val waiting: Boolean,
    val spaces: List<String>
) {
    init {
        pre(capId.isNotEmpty() && title.isNotEmpty()) { "a cap has an id and a title" }
    }

    public companion object {
        public fun of(value: JsonElement): SpaceAddableCap? {
            val capId = ChatJson.text(value["capId"]) ?: return null
            // A missing title becomes "A cap", so the init check on title holds in that case.
            val title = ChatJson.text(value["title"]) ?: "A cap"
            val summary = ChatJson.text(value["summary"]) ?: ""
            val label = ChatJson.text(value["label"]) ?: ""
            // A missing or null flag counts as false.
            val neverExpires = value["neverExpires"].bool == true
            val waiting = value["waiting"].bool == true
            // Entries that yield no text are dropped, and a missing list becomes empty.
            val spaces = value["spaces"].array?.mapNotNull { ChatJson.text(it) } ?: emptyList()
            return SpaceAddableCap(capId, title, summary, label, neverExpires, waiting, spaces)
        }
    }
}
