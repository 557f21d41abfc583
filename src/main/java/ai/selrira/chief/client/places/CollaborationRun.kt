/*
 * Parses when a collaboration run was requested and by which agent and machine. It returns null
 * when the input is not an object or lacks a parseable requestedAt, while the other fields each
 * fall back to null on their own.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

data class CollaborationRun(
    val agentName: String?,
    val machine: String?,
    val requestedAt: Instant,
    val observedAt: Instant?,
    val conversationId: String?
) {
    init {
        // A present conversation id must pass ChatApi.isUuid. of() lowercases and filters the id
        // first, so parsed values meet this rule.
        pre(conversationId == null || ChatApi.isUuid(conversationId)) {
            "a run's conversation is a conversation id"
        }
    }

    companion object {
        fun of(element: JsonElement?): CollaborationRun? {
            if (element == null || element.isNull || element.obj == null) return null
            val requestedAt = element["requestedAt"].string?.let(ChiefTime::date) ?: return null
            // Labels are trimmed before the length and newline checks, so padding spaces do not
            // count toward the 200-character limit.
            fun label(key: String): String? = element[key].string
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 200 && '\n' !in it }
            return CollaborationRun(
                agentName = label("agentName"),
                machine = label("machine"),
                requestedAt = requestedAt,
                observedAt = element["observedAt"].string?.let(ChiefTime::date),
                conversationId = element["conversationId"].string
                    ?.lowercase()
                    ?.takeIf(ChatApi::isUuid)
            )
        }
    }
}
