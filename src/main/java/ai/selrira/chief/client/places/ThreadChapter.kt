package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/** A stretch of a long thread — a group of consecutive messages. */
data class ThreadChapter(
    val id: String,
    /** the chapter's first message */
    val firstMessageId: String,
    /** 1…100 */
    val messageCount: Int,
    val startedAt: Instant?,
    val endedAt: Instant?,
) {
    init {
        pre(id.isNotEmpty() && firstMessageId.isNotEmpty()) { "a chapter has an id and a first message" }
        pre(messageCount in 1..100) { "a chapter holds 1 to 100 messages" }
    }

    /**
     * A chapter with a missing id, a missing first message or a count outside 1…100 yields null,
     * so the rest of the thread still reads.
     */
    companion object {
        /** One chapter — isolated so ONE malformed row is skipped while the rest
         *  of the thread still reads. The message-count bounds are re-checked here. */
        fun of(value: JsonElement): ThreadChapter? {
            val id = ThreadJson.text(value, "id") ?: return null
            val firstMessageId = ThreadJson.text(value, "firstMessageId", "first_message_id") ?: return null
            // Range checked here so an out-of-range count yields null instead of failing the
            // pre-condition in init.
            val messageCount = ThreadJson.int(value, "messageCount", "message_count")
                ?.takeIf { it in 1..100 } ?: return null
            // Missing timestamps stay null; they are not required.
            return ThreadChapter(
                id = id,
                firstMessageId = firstMessageId,
                messageCount = messageCount,
                startedAt = ThreadJson.text(value, "startedAt", "started_at")?.let { ChiefTime.date(it) },
                endedAt = ThreadJson.text(value, "endedAt", "ended_at")?.let { ChiefTime.date(it) },
            )
        }
    }
}
