package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * Something set aside for you — a card, or a question from an agent.
 **/
class AgentCard(
    val id: String,
    val kind: String?,
    val title: String?,
    val body: String?,
    val conversationId: String?,
    /** Who it is about, id and slug — either is enough to tie it to an agent on the page above. **/
    val agent: Pair<String?, String?>?,
) {
    /**
     * Falls back from title to body, then to fixed wording chosen by kind.
     */
    val headline: String get() = AgentsPlaceApi.words(title)
        ?: AgentsPlaceApi.words(body)
        ?: if (kind == "question") "A question for you" else "Something for you"
    init {
        pre(id.isNotEmpty()) { "a card has an id" }
    }

    /** Whether this card is about the given agent, matched by id or slug, ignoring case. **/
    fun belongs(to: AgentSummary): Boolean {
        val that = agent ?: return false
        val (id, slug) = that
        // Ids match ignoring case.
        if (id != null && id.lowercase() == to.id.lowercase()) return true
        if (slug != null) {
            // Slugs match with any `@` at either end removed. An empty slug is refused so that a
            // bare `@` can't match another empty slug.
            val bare = slug.trim('@')
            if (bare.isNotEmpty() && bare.lowercase() == to.slug?.trim('@')?.lowercase()) return true
        }
        return false
    }

    companion object {
        fun of(value: JsonElement): AgentCard? {
            val id = ChatJson.text(value["id"]) ?: return null
            val agent = value["agent"]
            // The agent reference is kept only for an object with a text id or slug. Either half
            // of the pair may still be null.
            val agentRef = if (agent.obj != null && (agent["id"].string != null || agent["slug"].string != null)) {
                agent["id"].string to agent["slug"].string
            } else {
                null
            }
            return AgentCard(
                id = id,
                kind = value["kind"].string,
                title = value["title"].string,
                body = value["body"].string,
                conversationId = value["conversationId"].string,
                agent = agentRef,
            )
        }
    }
}
