/*
 * Pulls an operational alert out of a thread's content blocks, taking only the first staff_item
 * block of kind failure. The parser checks subject length and state before constructing, and init
 * re-checks both as preconditions. label and active derive display text and urgency from the
 * state.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * Typed thread summary projection for one operational failure staff item.
 *
 * Any recorded state that is not otherwise labelled renders as cleared.
 */
data class ThreadOperationalAlert(
    val subject: String,
    val state: String,
    val at: Instant?,
    val summary: String?,
) {
    init {
        pre(subject.isNotEmpty() && subject.length <= 200) { "a retained alert names its subject" }
        // Only these six states are accepted; any other state fails construction.
        pre(state in listOf("needs_you", "delayed", "recovered", "done", "dismissed", "snoozed")) {
            "a recorded operational status"
        }
    }

    /**
     * "done" has no label of its own and renders as "Cleared".
     */
    val label: String get() = when (state) {
        "needs_you" -> "Needs you"
        "delayed" -> "Delayed"
        "recovered" -> "Recovered"
        "dismissed" -> "Dismissed"
        "snoozed" -> "Snoozed"
        else -> "Cleared"
    }

    /**
     * Only needs_you and delayed count as active; recovered, done, dismissed and snoozed do not.
     */
    val active: Boolean get() = state == "needs_you" || state == "delayed"

    companion object {
        fun of(blocks: List<JsonElement>): ThreadOperationalAlert? {
            // Only the first matching failure block is used; any later ones are ignored.
            val failure = blocks.firstOrNull {
                it.get("type").string == "staff_item" && it.get("kind").string == "failure"
            } ?: return null
            val subject = ChatJson.text(failure.get("subject")) ?: return null
            if (subject.length > 200) return null
            val state = ChatJson.text(failure.get("alert").get("state")) ?: return null
            // This mirrors the init check so that an unknown state yields null instead of a failed
            // precondition.
            if (state !in listOf("needs_you", "delayed", "recovered", "done", "dismissed", "snoozed")) {
                return null
            }
            // at and summary are optional and may be null.
            return ThreadOperationalAlert(
                subject,
                state,
                ChatJson.date(failure.get("alert").get("at")),
                ChatJson.text(failure.get("alert").get("summary")),
            )
        }
    }
}
