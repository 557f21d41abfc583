/*
 * Holds one edit of agent feedback: body, corrected example, a random key, and the revision and
 * body it began from. of() fills these from the feedback's current revision, or with blanks when
 * there is none.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentFeedback
import ai.selrira.chief.contract.pre
import java.util.UUID

data class FeedbackDraft(
    val target: FeedbackTarget,
    val body: String,
    val example: String,
    val key: String,
    /** The revision this draft starts from; null when it starts a chain. */
    val revision: Int?,
    val baseline: String?,
    val pending: Boolean = false,
    val conflict: Boolean = false,
) {
    init {
        pre(key.length in 8..200) { "a draft's key" }
    }

    companion object {
        fun of(target: FeedbackTarget, feedback: AgentFeedback?): FeedbackDraft {
            // Ids match case-insensitively, and a target that names no feedback accepts any
            // feedback, including null.
            pre(target.feedbackId == null || feedback?.id?.lowercase() == target.feedbackId.lowercase()) {
                "a draft amends the feedback it names"
            }
            // Keys built here are 45 characters long, inside init's 8..200 range.
            return FeedbackDraft(
                target,
                feedback?.current?.body ?: "",
                feedback?.current?.correctedExample ?: "",
                // A fresh random key for each draft.
                "feedback:" + UUID.randomUUID().toString().lowercase(),
                feedback?.current?.revision,
                feedback?.current?.body,
            )
        }
    }
}
