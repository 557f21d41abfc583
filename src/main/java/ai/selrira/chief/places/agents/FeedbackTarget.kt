package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

/**
 * What an editor is opened for.
 */
class FeedbackTarget(
    val agent: String,
    /** The feedback being amended; null opens a chain. */
    val feedbackId: String? = null,
    runIdIfNew: String? = null,
    itemIdIfNew: String? = null,
    val title: String? = null,
    /** This opening's whole purpose: withdraw the feedback it opens. */
    val withdraw: Boolean = false,
) {
    init {
        pre(agent.startsWith("@") && agent.length in 2..200) { "an agent named by its @slug" }
        pre(!withdraw || feedbackId != null) { "a withdrawal names the feedback it withdraws" }
    }

    /** Run and item are kept only when no feedback is named. */
    val runId: String? = if (feedbackId != null) null else runIdIfNew
    val itemId: String? = if (feedbackId != null) null else itemIdIfNew

    val id: String
        get() =
            listOf(agent, feedbackId ?: "new", this.runId ?: "", this.itemId ?: "", if (withdraw) "withdraw" else "words")
                .joinToString("|")

    /**
     * Title is not in id, so targets differing only in title are equal and hash alike.
     */
    override fun equals(other: Any?) = other is FeedbackTarget && other.id == id
    override fun hashCode() = id.hashCode()
}
