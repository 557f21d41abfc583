package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One agent rule line. One reader, so a rule always means the same thing everywhere. */
public class AgentRule(
    private val id: String,
    public val text: String,
    public val byOwner: Boolean,
    public val author: String?
) {
    init {
        // Every rule needs non-empty words and a non-empty id; of() returns null rather than build
        // one without words.
        pre(text.isNotEmpty() && id.isNotEmpty()) { "a rule has words and an id" }
    }

    override fun equals(other: Any?): Boolean =
        other is AgentRule && other.id == id && other.text == text &&
            other.byOwner == byOwner && other.author == author

    /**
     * Hashes only id and text, which is consistent with equals because equal rules always share
     * both.
     */
    override fun hashCode(): Int = 31 * id.hashCode() + text.hashCode()

    public companion object {
        /** A line, or null when there is nothing to show. [ownerStanding] applies when the value
         *  names no author. */
        public fun of(value: JsonElement, ownerStanding: Boolean): AgentRule? {
            val text = value.string
                ?: value.get("text").string
                ?: value.get("rule").string
            // A value with no readable words gives no rule at all.
            val words = AgentsPlaceApi.words(text) ?: return null
            val author = value.get("authoredBy").string
            // An author of "user" marks an owner rule and any other author an agent rule; only a
            // missing author falls back to ownerStanding.
            val byOwner = author?.let { it == "user" } ?: ownerStanding
            // Without a ruleId the words serve as the id, so two such rules with the same words
            // compare equal.
            val id = value.get("ruleId").string ?: words
            // Owner rules never keep an author; agent rules prefer "author" over the "authoredBy"
            // value.
            val agentAuthor = if (byOwner) {
                null
            } else {
                AgentsPlaceApi.words(value.get("author").string ?: author)
            }
            return AgentRule(id, words, byOwner, agentAuthor)
        }
    }
}
