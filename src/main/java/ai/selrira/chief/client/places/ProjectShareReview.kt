/*
 * Turns one share request in JSON into a checked summary of what a project share would allow, or
 * null when the request cannot be read. `of` pulls the request id and a version 2 review hash,
 * picks the matching project context, and collects its repository and account ids. The
 * constructor's preconditions repeat the id and list-size bounds that `of` already applies. `code`
 * then turns the repositories into a short phrase for display.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

class ProjectShareReview(
    val requestId: String,
    val hash: String,
    val projectName: String,
    /** Repository ids the proposal will let Chief read. */
    private val repositories: List<String>,
    /** Source accounts in the proposal. */
    val accounts: List<String>,
    /** Local root count only. */
    val folders: Int,
    /** Whether the shared overview should be kept up to date. */
    val maintained: Boolean,
) {
    init {
        // Uses the same id test and 40-character cap as `of`, so a request that `of` accepts
        // passes this check.
        pre(SpacesApi.isId(requestId) && requestId.length <= 40) { "a review is named by its request" }
        pre(isHash(hash)) { "the review's hash" }
        pre(projectName.isNotEmpty()) { "the project is named" }
        pre(repositories.size <= 50 && accounts.size <= 50 && folders >= 0) { "bounded lists" }
    }

    /** The repositories in words: up to three names and a count of the rest. */
    val code: String? get() {
        // Returns null rather than an empty phrase, so the postcondition below only ever sees at
        // least one name.
        if (repositories.isEmpty()) return null
        // Each id is shown by its last path segment, so "org/app" becomes "app". An id ending in
        // "/" has an empty last segment and is shown whole.
        val names = repositories.take(3).map { repository ->
            repository.split("/").last().ifEmpty { repository }
        }
        // With five repositories, the first three names are joined and then " and 2 more" is
        // added.
        val more = if (repositories.size > 3) " and ${repositories.size - 3} more" else ""
        return (names.joinToString(", ") + more).also {
            check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "the code in words" }
        }
    }

    companion object {
        /** Sixty-four lowercase hex digits. */
        fun isHash(text: String): Boolean =
            text.length == 64 && text.all { it in '0'..'9' || it in 'a'..'f' }

        fun of(element: JsonElement?, projectKey: String): ProjectShareReview? {
            val requestId = ChatJson.text(element["requestId"])
                ?.takeIf { SpacesApi.isId(it) && it.length <= 40 }
                ?: return null
            val proposed = element["review"]
            // Any review version other than 2, including a missing one, rejects the whole request.
            if (ChatJson.int(proposed["version"]) != 2) return null
            val hash = proposed["hash"].string?.takeIf { isHash(it) } ?: return null
            // Without a projectContexts array, there is no context to match and the request is
            // rejected.
            val contexts = element["scope"]["projectContexts"].array ?: return null
            val contextId = ChatJson.text(element["contextId"])
            /** The context for this project, and the asked one when an id is given. */
            val context = contexts.take(50).firstOrNull { context ->
                ChatJson.text(context["projectKey"]) == projectKey &&
                    (contextId == null || ChatJson.text(context["id"]) == contextId)
            } ?: return null
            val policy = context["policy"]
            // Takes at most 50 entries before dropping those without an id, which keeps the list
            // within the constructor's bound of 50.
            val repositories = policy["repositoryRoots"].array.orEmpty().take(50)
                .mapNotNull { root -> ChatJson.text(root["repositoryId"]) }
            val accounts = policy["sourceEnvelope"]["sources"].array.orEmpty().take(50)
                .mapNotNull { source -> ChatJson.text(source["accountId"]) }
            // The project name comes from the context name, then the request's project name, then
            // the key, and is cut to 200 characters. The ids go through a sorted set, so
            // duplicates collapse and order is fixed.
            return ProjectShareReview(
                requestId = requestId,
                hash = hash,
                projectName = (ChatJson.text(context["name"])
                    ?: ChatJson.text(element["project"]["name"]) ?: projectKey).take(200),
                repositories = repositories.toSortedSet().toList(),
                accounts = accounts.toSortedSet().toList(),
                folders = policy["sourceEnvelope"]["localRoots"].array?.size ?: 0,
                maintained = context["overviewMaintenance"]["enabled"].bool == true,
            )
        }
    }
}
