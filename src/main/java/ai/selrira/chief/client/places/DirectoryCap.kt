/*
 * Turns one cap from the chat JSON into a checked value: of reads the fields, fills defaults and
 * drops repeated guests, and the init block then checks the result.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

data class DirectoryCap(
    val capId: String,
    val title: String,
    val label: String?,
    val state: String,
    val favorite: Boolean,
    val guests: List<DirectoryGuest>,
) {
    init {
        pre(capId.isNotEmpty() && title.isNotEmpty() && state.isNotEmpty()) { "a cap, by id, title and state" }
        // A direct caller passing two guests with one spaceId fails here; of removes such repeats
        // before building.
        pre(guests.map { it.spaceId }.toSet().size == guests.size) { "each guest once" }
    }

    companion object {
        fun of(value: JsonElement): DirectoryCap? {
            val capId = ChatJson.text(value["capId"]) ?: return null
            // Tracks spaceIds already taken; add returns false on a repeat, so guests for spaces
            // a, b, a keep two.
            val seen = LinkedHashSet<String>()
            // Keeps the first guest for each space.
            val guests = (value["guests"].array ?: emptyList())
                .mapNotNull { DirectoryGuest.of(it) }
                .filter { seen.add(it.spaceId) }
            // Missing title and state take defaults, so they meet the non-empty check; a missing
            // favorite is false.
            return DirectoryCap(
                capId = capId,
                title = ChatJson.text(value["title"]) ?: "A cap",
                label = ChatJson.text(value["label"]),
                state = ChatJson.text(value["state"]) ?: "active",
                favorite = value["favorite"].bool ?: false,
                guests = guests,
            )
        }
    }
}
