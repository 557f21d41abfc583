package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A change to a cap: which cap and version, its title, what changes, the request and who
 * made it, the answers, what it uses, the offer before and after, the scopes still missing,
 * and the suggestions offered with it.
 */
data class CapChangeView(
    val capId: String,
    val versionId: String,
    val title: String,
    val changes: String?,
    val request: String?,
    val byAgent: Boolean,
    val answers: List<String>,
    val uses: String?,
    val before: CapOffer,
    val after: CapOffer,
    val missingScopes: List<String>,
    val suggestions: List<CapSuggestion>,
    val url: String?,
) {
    init {
        pre(capId.isNotEmpty() && versionId.isNotEmpty() && title.isNotEmpty()) { "a change to a cap, by id, with a title" }
    }

    /**
     * Whether the offer reads the same before and after: same summary, and the same set of
     * things it does and limits.
     */
    val same: Boolean
        get() = before.summary == after.summary && (before.does + before.limits).toSet() == (after.does + after.limits).toSet()

    companion object {
        // Gives null when capId or versionId is missing; every other field has a default or may
        // stay empty.
        fun of(answer: JsonElement): CapChangeView? {
            val change = answer["change"]
            val capId = ChatJson.text(change["capId"]) ?: return null
            val versionId = ChatJson.text(change["versionId"]) ?: return null

            // A suggestion needs an id and words; others are skipped. Each belongs to this change's cap.
            val seen = LinkedHashSet<String>()
            // Suggestions keep their input order, and duplicates drop later copies: ids a, b, a
            // keep the first a, then b.
            val suggestions = mutableListOf<CapSuggestion>()
            // When suggestions is absent, the loop runs over nothing and the list stays empty.
            for (node in answer["suggestions"].array ?: emptyList()) {
                val id = ChatJson.text(node["id"]) ?: continue
                val words = node["words"].string ?: continue
                // Every suggestion takes this change's capId, never one read from the node.
                val item = CapSuggestion(
                    id,
                    capId,
                    null,
                    ChatJson.text(node["guest"]),
                    words,
                    node["at"].string,
                )
                // Keep the first suggestion for each id.
                if (seen.add(item.id)) suggestions.add(item)
            }

            // The title falls back to "Your cap". In answers and missingScopes, entries with no
            // text are dropped rather than failing the change.
            return CapChangeView(
                capId = capId,
                versionId = versionId,
                title = ChatJson.text(change["title"]) ?: "Your cap",
                changes = ChatJson.text(change["changes"]),
                request = ChatJson.text(change["request"]),
                byAgent = change["byAgent"].bool == true,
                answers = (change["answers"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                uses = ChatJson.text(change["uses"]),
                before = CapOffer.of(change["before"]),
                after = CapOffer.of(change["after"]),
                missingScopes = (change["missingScopes"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                suggestions = suggestions,
                url = answer["url"].string,
            )
        }
    }
}
