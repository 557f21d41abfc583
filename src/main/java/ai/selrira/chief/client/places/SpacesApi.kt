package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

class SpacesApi(
    val tools: ToolClient,
) {
    /**
     * Each of these getters builds a new instance on every access.
     */
    val origin get() = tools.server.origin

    val addAgent get() = AddAgentApi(tools)

    val drafts get() = SpaceDraftsApi(tools)

    val board get() = SpaceBoardApi(tools)

    val filing get() = WorldFilingApi(tools)

    suspend fun privateCatchUp(
        spaceId: String,
        discussionId: String,
        expectedAccount: String,
        tapId: String,
    ): String {
        pre(spaceId.isNotBlank() && discussionId.isNotBlank() && ChatApi.isUuid(expectedAccount) && ChatApi.isUuid(tapId)) {
            "one signed-in member and one discussion"
        }
        val result = tools.call("chief_space_catch_up", ChiefJson.objectOf(
            "spaceId" to spaceId,
            "discussionId" to discussionId,
            "expectedAccount" to expectedAccount,
            "tapId" to tapId,
        ))
        // A conversationId that is missing or not a UUID is reported as unreadable.
        return result.get("conversationId").string?.takeIf { ChatApi.isUuid(it) }
            ?: throw ChiefError.unreadable("chief_space_catch_up")
    }

    suspend fun list(tag: String? = null, working: Boolean = false): List<SpaceSummary> {
        pre(tag == null || tag.length in 1..40) { "a tag of 1 to 40 characters" }
        val result = try {
            // False is sent as null, so the filter is passed only when set.
            tools.call("chief_spaces", ChiefJson.objectOf("tag" to tag, "working" to working.takeIf { it }))
        } catch (error: ChiefError) {
            // A rejected working filter is retried without it.
            if (!working || error.code != ChiefError.Code.INVALID_INPUT) throw error
            // Retrying with working false cannot reach this branch again, so the recursion stops
            // after one retry.
            return list(tag = tag, working = false)
        }
        // Entries SpaceSummary.of cannot read are dropped, and for a repeated id the first is
        // kept; a missing spaces array throws.
        val spaces = result.get("spaces").array?.mapNotNull { SpaceSummary.of(it) }
            ?.distinctBy { it.id }
            ?: throw ChiefError.unreadable("chief_spaces")
        post(spaces.map { it.id }.distinct().size == spaces.size) { "each space is listed once" }
        return spaces
    }

    suspend fun management(filter: SpaceManagementFilter): SpaceManagementPage {
        val values = ChiefJson.objectOf(
            "query" to filter.query,
            "tag" to filter.tag,
            "capId" to filter.capId,
            "cursor" to filter.cursor,
        )
        val result = tools.call("chief_spaces", ChiefJson.objectOf("management" to values))
        return SpaceManagementPage.of(result)
    }

    suspend fun counts(): SpaceCounts {
        val counts = SpaceCounts.of(tools.call("chief_space_counts"))
        post(counts.spaces.map { it.id }.distinct().size == counts.spaces.size) {
            "each space is counted once"
        }
        return counts
    }

    suspend fun invitations(): List<SpaceInvitation> {
        val result = tools.call("chief_invite_list")
        // A missing received array gives an empty list.
        return (result.get("received").array.orEmpty().mapNotNull {
            SpaceInvitation.of(it)
        }).distinctBy { it.id }.also { invitations ->
            check(ContractKind.POSTCONDITION, invitations.map { it.id }.distinct().size == invitations.size) {
                "each invitation once"
            }
        }
    }

    suspend fun projectRead(
        tool: String,
        spaceId: String,
        connectionId: String? = null,
        cursor: String? = null,
        handle: String? = null,
    ): JsonElement {
        pre(tool in setOf(
            "chief_space_projects",
            "chief_space_project",
            "chief_space_project_sources",
            "chief_space_source",
        )) { "shared project request, cursor, or visible handle" }
        // 26 characters of digits and uppercase letters other than I, L, O and U.
        pre(Regex("^[0-9A-HJKMNP-TV-Z]{26}$").matches(spaceId)) { "conventional shared project ids" }
        pre(connectionId == null || Regex("^[0-9a-fA-F-]{36}$").matches(connectionId)) {
            "scoped shared project request"
        }
        pre(cursor == null || cursor.isNotEmpty() && cursor.length <= 2000) { "non-empty project continuation" }
        pre(handle == null || handle.isNotEmpty() && handle.length <= 600) { "non-empty public project handle" }
        val result = tools.call(tool, ChiefJson.objectOf(
            "spaceId" to spaceId,
            "connectionId" to connectionId,
            "cursor" to cursor,
            "handle" to handle,
            "limit" to 50,
        ))
        // A returned cursor must be a string of 1 to 2000 characters, the same bounds accepted for
        // the cursor argument, so it can be passed straight back.
        val next = result.get("cursor")
        if (next != null && !next.isNull()) {
            val value = next.string ?: throw ChiefError.unreadable("shared project continuation")
            if (value.isEmpty() || value.length > 2000) {
                throw ChiefError.unreadable("shared project continuation")
            }
        }
        // A null handle makes this false.
        val code = handle?.let(::isProjectCodeHandle) == true
        // Reads other than the project list carry a scope hash, unless a code handle was given.
        if (tool != "chief_space_projects" && !code) {
            // A missing basis or scopeHash reads as an empty string, which fails the 64 lowercase
            // hex pattern and throws.
            if (!Regex("^[a-f0-9]{64}$").matches(result.get("basis").get("scopeHash").string.orEmpty())) {
                throw ChiefError.unreadable("shared project selection")
            }
        }
        checkedProjectVersion(result.get("artifact").get("version_id"))
        checkedProjectVersion(result.get("capture_ref").get("artifact_version_id"))
        // An absent sources array is accepted, but more than the requested limit of 50 is
        // rejected.
        result.get("sources").array?.let { sources ->
            if (sources.size > 50) throw ChiefError.unreadable("shared project sources")
            sources.forEach { checkedProjectVersion(it.get("versionId")) }
        }
        return result
    }

    companion object {
        fun isId(id: String) = id.isNotEmpty() &&
            id.length <= 200 &&
            !id.contains(" ")
    }
}
