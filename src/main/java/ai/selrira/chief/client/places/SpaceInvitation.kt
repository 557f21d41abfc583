/*
 * Holds an introduction into a space and builds one from a JSON object, where of returns null
 * rather than throwing when the id or the space id is missing.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A pending introduction into a space.
 */
data class SpaceInvitation(
    /** The introduction's id. */
    val id: String,
    val spaceId: String,
    val spaceName: String,
    val about: String? = null,
    val from: String? = null,
    val invitedBy: String? = null,
) {
    init {
        pre(id.isNotEmpty() && spaceId.isNotEmpty() && spaceName.isNotEmpty()) { "an invitation to a named space" }
    }

    companion object {
        fun of(value: JsonElement): SpaceInvitation? {
            val id = ChatJson.text(value["id"]) ?: return null
            // spaceId falls back to the boxId key, so either key names the space.
            val spaceId = ChatJson.text(value["spaceId"]) ?: ChatJson.text(value["boxId"]) ?: return null
            // spaceName falls back to boxName and then to "A space", so init never fails for a
            // missing name.
            return SpaceInvitation(
                id = id,
                spaceId = spaceId,
                spaceName = ChatJson.text(value["spaceName"]) ?: ChatJson.text(value["boxName"]) ?: "A space",
                about = ChatJson.text(value["about"]),
                from = ChatJson.text(value["from"]),
                invitedBy = ChatJson.text(value["invitedBy"]),
            )
        }
    }
}
