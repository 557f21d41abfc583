package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * One piece of feedback as it stands now, with its revisions.
 *
 * @property current the current revision.
 * @property revisions sorted by revision.
 * @property id the current revision's id.
 */
class AgentFeedback(val current: AgentFeedbackRevision, val revisions: List<AgentFeedbackRevision>) {
    /**
     * This follows current, which need not be the last entry in revisions.
     */
    val id: String get() = current.id

    companion object {
        fun of(element: JsonElement?): AgentFeedback? {
            // A null or unreadable element gives no feedback at all.
            val current = AgentFeedbackRevision.of(element) ?: return null
            // Revisions that cannot be read are dropped without error.
            val revisions = element["revisions"].array.orEmpty().mapNotNull { AgentFeedbackRevision.of(it) }
            // A record without its revisions still answers, its current revision given alone.
            return AgentFeedback(current, if (revisions.isEmpty()) listOf(current) else revisions.sortedBy { it.revision })
        }
    }
}
