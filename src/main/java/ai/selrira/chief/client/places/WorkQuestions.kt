/*
 * Parses a JSON element into question counts plus an optional list of questions for the owner, and
 * returns null instead of throwing when a required part is missing or out of range. Each key is
 * tried in camelCase first, then snake_case. Both counts and the linkage word are required. The
 * for-you list is optional and keeps at most 20 entries, dropping any entry whose ids are not
 * UUIDs.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import kotlinx.serialization.json.JsonElement

/** Question counts and the questions waiting for the owner. */
data class WorkQuestions private constructor(
    val openCount: Int,
    val replyReceivedCount: Int,
    val linkage: String,
    val forYou: List<WorkQuestionForYou>?,
) {
    companion object {
        fun of(v: JsonElement?): WorkQuestions? {
            // The snake_case key is read only when the camelCase lookup yields null; a negative
            // count rejects the whole value.
            val open = (v["openCount"] ?: v["open_count"]).int ?: return null
            if (open < 0) return null
            val replies = (v["replyReceivedCount"] ?: v["reply_received_count"]).int ?: return null
            if (replies < 0) return null
            val linkage = ChatJson.text(v["linkage"]) ?: return null
            // Any linkage other than exactly "published" or "unknown" rejects the whole value, not
            // just this field.
            if (linkage !in setOf("published", "unknown")) return null
            // The cap is applied before filtering, so 20 invalid items followed by valid ones give
            // an empty list; when the field does not read as an array, forYou stays null.
            val forYou = (v["forYou"] ?: v["for_you"]).array?.take(20)
                ?.mapNotNull { item ->
                    val id = ChatJson.text(item["id"])?.takeIf { ChatApi.isUuid(it) } ?: return@mapNotNull null
                    val owner = ChatJson.text(item["ownerId"] ?: item["owner_id"])?.takeIf { ChatApi.isUuid(it) }
                        ?: return@mapNotNull null
                    val message = ChatJson.text(item["messageId"] ?: item["message_id"])?.takeIf { ChatApi.isUuid(it) }
                        ?: return@mapNotNull null
                    // A missing revision or one below 1, such as 0, becomes null instead of
                    // dropping the entry.
                    val revision = (item["messageRevision"] ?: item["message_revision"]).int
                        ?.takeIf { it >= 1 }
                    // Ids are stored lowercased, so the same UUID sent in upper case gives an
                    // equal value.
                    WorkQuestionForYou(
                        id = id.lowercase(),
                        ownerId = owner.lowercase(),
                        messageId = message.lowercase(),
                        messageRevision = revision,
                        askedAt = ChatJson.date(item["askedAt"] ?: item["asked_at"]),
                    )
                }
            return WorkQuestions(open, replies, linkage, forYou)
        }
    }
}
