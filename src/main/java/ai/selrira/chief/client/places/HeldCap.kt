/*
 * Turns one server JSON object into a held entry, reading each field by name.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** A held entry as the server reports it. */
data class HeldCap(
    val heldId: String,
    val label: String,
    val url: String?,
    val at: String?,
    val addedBy: String?,
    val createdAt: String?,
) {
    companion object {
        fun of(value: JsonElement): HeldCap? {
            // When ChatJson.text gives no heldId, the whole entry is returned as null, so every
            // HeldCap this builds has one.
            val heldId = ChatJson.text(value.get("heldId")) ?: return null
            // Only label falls back to an empty string; the other text fields stay null whenever
            // .string yields nothing.
            return HeldCap(
                heldId = heldId,
                label = value.get("label").string ?: "",
                url = value.get("url").string,
                at = value.get("at").string,
                addedBy = value.get("addedBy").string,
                createdAt = value.get("createdAt").string,
            )
        }
    }
}
