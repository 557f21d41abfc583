package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.coroutines.delay

/**
 * The Share panel's four calls.
 *
 * A prepare poll re-sends the same caller-owned key.
 *
 * chief_approval_decide does not take the key, so the client makes
 * exactly one decision attempt.
 */
class ProjectSharingApi(@JvmField val tools: ToolClient) {

    /** Every space the user can open and made, each once. */
    suspend fun choices(): List<ProjectShareSpace> {
        val result = tools.call("chief_spaces", ChiefJson.objectOf())
        val arr = result.get("spaces").array
            ?: throw ChiefError.unreadable("chief_spaces")
        val seen = LinkedHashSet<String>()
        // The cap of 500 applies before filtering, so entries past the 500th are never read, even
        // when earlier ones are dropped.
        return arr.take(500).mapNotNull { v ->
            val s = SpaceSummary.of(v) ?: return@mapNotNull null
            // Only a space the user may open, and only a space their hand
            // made.
            if (s.role == null) return@mapNotNull null
            // A space with no origin is kept.
            if (s.origin != null && s.origin != "made") return@mapNotNull null
            // The first entry with an id wins, and the list keeps the server's order.
            if (!seen.add(s.id)) return@mapNotNull null
            // Only the first 50 members are read, and a member with no readable name is dropped.
            // For example, 3 names and a people count of 10 give 10; no names and no count give 1.
            val members = s.members.take(50).mapNotNull(ProjectShareSpace.Companion::memberName)
            // The count is never below the listed members or one; an
            // absent people count adds nothing.
            ProjectShareSpace(
                id = s.id,
                name = s.name,
                people = members,
                count = maxOf(1, maxOf(members.size, s.people ?: 0))
            )
        }.also { out ->
            post(out.map(ProjectShareSpace::id).toSet().size == out.size) {
                "each space once"
            }
        }
    }

    /** Ask Chief to prepare a proposal for human review. Its preparing
        state is polled, at most ten calls in all. */
    suspend fun prepare(
        projectKey: String, spaceId: String, key: String
    ): ProjectShareReview {
        pre(ProjectKeys.isKey(projectKey)) { "a project is named by its id" }
        pre(SpacesApi.isId(spaceId) && spaceId.length <= 40) { "a space is named by its id" }
        // The key is 8 to 160 letters, digits or `_ . : -`.
        pre(Regex("^[A-Za-z0-9_.:-]{8,160}$").matches(key)) {
            "one key per sharing choice"
        }

        var result = tools.call(
            "chief_space_project_prepare",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "projectKey" to projectKey,
                "key" to key
            )
        )
        var attempts = 0
        while (true) {
            when (ChatJson.text(result.get("state"))) {
                "ready" -> return ProjectShareReview.of(result.get("proposal"), projectKey)
                    ?: throw ChiefError.unreadable("chief_space_project_prepare")

                "preparing" -> {
                    val raw = ChatJson.int(result.get("retryAfterMs")) ?: 1_000
                    // A missing retryAfterMs waits one second. Any value is clamped to 250–5000
                    // ms, so the polling waits at most 50 seconds in total.
                    delay(raw.coerceIn(250, 5_000).toLong())
                    // The check runs after the wait, so the tenth call's wait still happens before
                    // giving up. That is one first call plus nine re-polls, ten calls in all, with
                    // at most ten waits.
                    if (attempts++ == 9) {
                        throw ChiefError(
                            ChiefError.Code.UNAVAILABLE,
                            "Chief is still getting this sharing ready. " +
                                "Nothing was shared; try again in a moment."
                        )
                    }
                    // Each re-poll sends the same space, project and key as the first call, so
                    // every poll names the same request.
                    result = tools.call(
                        "chief_space_project_prepare",
                        ChiefJson.objectOf(
                            "spaceId" to spaceId,
                            "projectKey" to projectKey,
                            "key" to key
                        )
                    )
                }

                "failed" -> throw ChiefError(
                    ChiefError.Code.UNAVAILABLE,
                    ChatJson.text(result.get("message"))?.take(1000)
                        ?: "Chief couldn't get this sharing ready. Nothing was shared."
                )

                else -> throw ChiefError.unreadable("chief_space_project_prepare")
            }
        }
    }

    /** Decide the exact proposal the human just reviewed, bound by the
        review's hash. */
    suspend fun decide(review: ProjectShareReview, approve: Boolean): String {
        val result = tools.call(
            "chief_approval_decide",
            ChiefJson.objectOf(
                "approvalId" to review.requestId,
                "kind" to "space_memory",
                "decision" to if (approve) "allow" else "deny",
                "review" to mapOf(
                    "version" to 2,
                    "hash" to review.hash
                )
            )
        )
        return ChatJson.text(result.get("status")) ?: throw ChiefError.unreadable("chief_approval_decide")
    }

    /** Create a new space for the Share panel, named by the trimmed
        title. */
    suspend fun newSpace(name: String, parent: String): ProjectShareSpace {
        // Trimming comes before the 80-character cut, so a name of only spaces fails the check
        // below.
        val title = name.trim().take(80)
        pre(title.isNotEmpty()) { "a space is named" }
        val chosen = SpacesApi(tools).create(title, null, parent)
        // The new space is labelled with the caller-entered title.
        return ProjectShareSpace.made(chosen.id, title)
    }
}
