/*
 * Parses an item on a shared conversation's board from JSON, returning null when the id or space
 * is not a UUID or the number is negative.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The constructor enforces the same rules, so direct construction with bad values fails the
 * precondition.
 */
data class CollaborationBoardItem(val id: String, val space: String, val number: Int, val personal: Boolean) {
    init {
        pre(ChatApi.isUuid(id) && ChatApi.isUuid(space) && number >= 0) { "an item on a shared conversation's board" }
    }

    companion object {
        /** Parse a board item, or null when malformed; the id and space come back lowercased. */
        fun of(answer: JsonElement?): CollaborationBoardItem? {
            val item = answer?.takeIf { !it.isNull } ?: return null
            val id = item["id"]?.string?.takeIf { ChatApi.isUuid(it) } ?: return null
            val space = item["space"]?.string?.takeIf { ChatApi.isUuid(it) } ?: return null
            val number = item["number"]?.int?.takeIf { it >= 0 } ?: return null
            // A missing or non-boolean personal counts as false.
            return CollaborationBoardItem(
                id.lowercase(), space.lowercase(), number, item["personal"]?.bool == true,
            )
        }
    }
}
