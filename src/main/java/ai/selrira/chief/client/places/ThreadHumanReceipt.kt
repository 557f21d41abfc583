/*
 * Builds a per-person receipt from JSON with camel or snake case keys and normalizes the user id
 * to lowercase. It returns null when no valid receipt can be formed.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/** Exact delivery and read receipt for one person. */
data class ThreadHumanReceipt(
    val userId: String,
    val deliveredAt: Instant?,
    val readAt: Instant?,
) {
    init {
        pre(ChatApi.isUuid(userId) && userId == userId.lowercase() &&
            (deliveredAt != null || readAt != null)) {
            "an exact human fact has a person and a retained timestamp"
        }
    }

    companion object {
        fun of(value: JsonElement): ThreadHumanReceipt? {
            val userId = ChatJson.text(value["userId"])
                ?: ChatJson.text(value["user_id"])
            val deliveredAt = ChatJson.date(value["deliveredAt"] ?: value["delivered_at"])
            val readAt = ChatJson.date(value["readAt"] ?: value["read_at"])
            // Lowercasing before the UUID check lets an upper-case id through, stored in the
            // lower-case form the init block requires.
            val id = userId?.lowercase() ?: return null
            // A read implies delivery, so a missing delivery time falls back to the read time.
            return if (ChatApi.isUuid(id) && (deliveredAt != null || readAt != null)) {
                ThreadHumanReceipt(id, deliveredAt ?: readAt, readAt)
            } else {
                null
            }
        }
    }
}
