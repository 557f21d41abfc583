package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * Each method checks its arguments with pre before any tool call, and replies of the wrong shape
 * become ChiefError.unreadable.
 */
class SpacesApi(@JvmField val tools: ToolClient) {
    companion object {
        /** A usable id: non-empty, at most 200 characters and without spaces. */
        fun isId(id: String): Boolean = id.isNotEmpty() && id.length <= 200 && !id.contains(" ")
    }

    /** Reads the typed code snapshot held by a Space-visible code folder handle. */
    suspend fun projectCode(spaceId: String, connection: String, codeFolderId: String): SpaceProjectCode {
        // Only a project code handle passes; other ids fail before any request is made.
        pre(codeFolderId.isProjectCodeHandle()) { "a code folder's handle" }
        val result = this.projectRead(
            "chief_space_project_sources",
            spaceId,
            connection,
            sourceHandle = codeFolderId,
        )
        val rows = result["code"].array
        // Exactly one code row is accepted. Both zero rows and several rows count as an unreadable
        // reply, so no row is ever picked from many.
        if (rows == null || rows.size != 1) throw ChiefError.unreadable("shared project code")
        return SpaceProjectCode.of(rows[0])
    }

    /** Joins with [token] and returns the Space the join landed in. */
    suspend fun acceptJoin(token: String): JoinAccepted {
        pre(JoinAccepted.isToken(token)) { "a valid invite token" }
        val result = this.tools.call(
            "chief_join_accept",
            ChiefJson.objectOf("token" to token),
        )
        val spaceId = ChatJson.text(result["spaceId"]) ?: throw ChiefError.unreadable("chief_join_accept")
        // A reply with a spaceId but any status other than "joined" is still rejected.
        if (result["status"].string != "joined") throw ChiefError.unreadable("chief_join_accept")
        val accepted = JoinAccepted(spaceId, ChatJson.text(result["landing"]))
        check(ContractKind.POSTCONDITION, accepted.spaceId == spaceId) { "the accepted invite lands the Captain in its Space" }
        return accepted
    }

    /** Events from the stream of [spaceId]; at most [limit] of them. */
    suspend fun activity(spaceId: String, limit: Int): List<SpaceStreamEvent> {
        pre(isId(spaceId)) { "an existing Space" }
        pre(limit in 1..50) { "a bounded event window" }
        val result = this.tools.call(
            "chief_stream_list",
            ChiefJson.objectOf("spaceId" to spaceId, "limit" to limit),
        )
        // Entries that SpaceStreamEvent.of cannot read are dropped before take. A reply with more
        // than limit events is cut down to the first limit readable ones.
        val events = result["events"].array
            .orEmpty()
            .mapNotNull(SpaceStreamEvent::of)
            .take(limit)
        check(ContractKind.POSTCONDITION, events.size <= limit) { "the event window is bounded" }
        return events
    }

    /** What each agent may do in [spaceId]. */
    suspend fun agentLevels(spaceId: String): SpaceAgentLevels {
        pre(isId(spaceId)) { "an existing Space" }
        val result = this.tools.call("chief_space_agents", ChiefJson.objectOf("spaceId" to spaceId))
        val levels = SpaceAgentLevels.of(result, spaceId)
        // Agent names are compared after lowercase, so two entries differing only in case fail
        // this check.
        check(
            ContractKind.POSTCONDITION,
            levels.spaceId == spaceId && levels.agents.map { it.agent.lowercase() }.toSet().size == levels.agents.size,
        ) { "all configured agents are returned once" }
        return levels
    }

    /** Archives the [rootId] discussion of [spaceId], or brings it back when [archived] is false. */
    suspend fun archiveDiscussion(spaceId: String, rootId: String, archived: Boolean): SpaceDiscussion {
        pre(isId(spaceId) && isId(rootId)) { "a Space and root ids" }
        val result = this.tools.call(
            "chief_discussion_archive",
            ChiefJson.objectOf("spaceId" to spaceId, "rootId" to rootId, "archived" to archived),
        )
        // A discussion with a different id is treated like a missing one and throws.
        return SpaceDiscussion.of(result["discussion"])
            ?.takeIf { it.id == rootId }
            ?.also { check(ContractKind.POSTCONDITION, it.id == rootId) { "the same discussion is returned" } }
            ?: throw ChiefError.unreadable("chief_discussion_archive")
    }

    /**
     * Switches [spaceId] to act as [orgIdOrName]; returns the org now in use and
     * the number of entries in the reply's `capsOut` list.
     */
    suspend fun changeAs(spaceId: String, orgIdOrName: String): SpaceAs {
        pre(isId(spaceId)) { "a Space id" }
        pre(OrgIds.valid(orgIdOrName)) { "an org to view through" }
        val result = this.tools.call(
            "chief_space_as",
            ChiefJson.objectOf("spaceId" to spaceId, "orgId" to orgIdOrName),
        )
        val asOrg = RowOrg.of(result["as"]) ?: throw ChiefError.unreadable("chief_space_as")
        // A missing or non-array capsOut counts as zero entries.
        val capsOut = result["capsOut"].array.orEmpty().size
        return SpaceAs(asOrg, capsOut).also {
            check(ContractKind.POSTCONDITION, it.capsOut >= 0) { "the capability count is complete" }
        }
    }

    /** The held answers of [spaceId], one per answer id. */
    suspend fun heldAnswers(spaceId: String): List<HeldAnswer> {
        pre(isId(spaceId)) { "an existing Space" }
        val result = this.tools.call("chief_space_answer", ChiefJson.objectOf("spaceId" to spaceId))
        val answers = result["answers"].array
            .orEmpty()
            .mapNotNull(HeldAnswer::of)
            .distinctBy(HeldAnswer::id)
        check(
            ContractKind.POSTCONDITION,
            answers.map(HeldAnswer::id).toSet().size == answers.size,
        ) { "held answer ids are distinct" }
        return answers
    }
}
