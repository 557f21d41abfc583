package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

class SpacesApi(
    val tools: ToolClient,
    private val cache: SpacesCache? = null,
) {
    companion object {
        /** An id is non-empty, at most 200 characters and has no spaces. */
        fun isId(id: String): Boolean = id.isNotEmpty() && id.length <= 200 && !id.contains(" ")
    }

    /** Starts a discussion in a space, optionally with a first line. */
    suspend fun startDiscussion(spaceId: String, title: String, text: String?, clientMessageKey: String): SpaceDiscussion {
        pre(isId(spaceId)) { "a space is named by its id" }
        val cleanTitle = title.trim()
        // The limit applies after trimming, so a title of only spaces fails. Surrounding spaces do
        // not count toward the 200.
        pre(cleanTitle.isNotEmpty() && cleanTitle.length <= 200) { "a discussion has a name of up to 200 characters" }
        // Unlike the title, the key is not trimmed.
        pre(clientMessageKey.isNotEmpty() && clientMessageKey.length <= 200) { "a client message key" }
        // Null, empty or whitespace-only text becomes null, so a discussion never starts with a
        // blank first line.
        val cleanText = text?.trim().orEmpty().ifEmpty { null }
        val response = tools.call(
            "chief_discussion_create",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "title" to cleanTitle,
                "text" to cleanText,
                "clientMessageKey" to clientMessageKey,
            ),
        )
        val discussion = SpaceDiscussion.of(response["discussion"])
            ?: throw ChiefError.unreadable("chief_discussion_create")
        check(
            ContractKind.POSTCONDITION,
            discussion.id.isNotEmpty(),
        ) { "the discussion started" }
        return discussion
    }

    /** The tag chips on offer, each tag once, in the order the server lists them. */
    suspend fun tagChips(): List<SpaceTagChip> {
        val response = tools.call("chief_space_tag_list")
        val chips = response["tags"].array.orEmpty().mapNotNull(SpaceTagChip::of)
        // distinctBy keeps the first entry for each id, so the server's order of first appearance
        // is kept. Entries that SpaceTagChip.of cannot read were already dropped.
        val listed = chips.distinctBy { it.id }
        check(
            ContractKind.POSTCONDITION,
            listed.map { it.id }.toSet().size == listed.size,
        ) { "each tag once" }
        return listed
    }

    /** A source preview of a project in a space. */
    suspend fun projectSource(spaceId: String, projectId: String, tree: String, path: String): SpaceProjectSourcePage? =
        SpaceProjectSourcePage.of(
            projectRead("chief_space_source", spaceId, projectId, path, tree),
            sharedTree = tree,
        )

    /** A present version must be a UUID; a missing or null one is accepted. */
    fun checkedProjectVersion(value: JsonElement?) {
        if (value != null && !value.isNull) {
            val pattern = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
            // Only the 8-4-4-4-12 hex layout passes, in either case. A present value with no
            // string passes as empty, which fails.
            if (!pattern.matches(value.string.orEmpty())) {
                throw ChiefError.unreadable("shared source version")
            }
        }
    }

    /**
     * Hands one of a Space's pages that have no screen here to the browser and returns the URL to open.
     */
    suspend fun pageHandoff(path: String): String {
        // Any other path fails the precondition before the handoff is asked for. Space, guest and
        // memory ids must be 26 characters from digits and capitals without I, L, O and U. Board
        // items and chat ids must be 36 hex-or-dash characters. Board item hex may be in either
        // case.
        pre(
            Regex("^/spaces/[0-9A-HJKMNP-TV-Z]{26}/(?:projects(?:/.*)?|board\\?item=[0-9a-fA-F-]{36}(?:&move=1)?|guests/[0-9A-HJKMNP-TV-Z]{26}/account|memory/[0-9A-HJKMNP-TV-Z]{26}|guest-preview)$|^/chat/[0-9a-fA-F-]{36}/notifications$")
                .matches(path)
        ) { "one of a Space's pages that have no screen here" }
        return AccountApi(tools).handoff(HandoffTarget.BROWSER, path).url
    }

    /** The discussions in a space, each once. */
    suspend fun discussions(spaceId: String): SpaceDiscussions {
        pre(isId(spaceId)) { "a space is named by its id" }
        val response = tools.call("chief_discussion_list", ChiefJson.objectOf("spaceId" to spaceId))
        val discussions = SpaceDiscussions.of(response, spaceId)
        // Duplicates are not removed here as they are for tags. A repeated id fails the
        // postcondition.
        post(discussions.discussions.map { it.id }.toSet().size == discussions.discussions.size) { "each discussion once" }
        return discussions
    }

    /** The people in a space. */
    suspend fun people(spaceId: String, access: Boolean = false, sessions: Boolean = false): SpacePeople {
        pre(isId(spaceId)) { "a space is named by its id" }
        val response = tools.call(
            "chief_space_people",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "access" to access,
                "sessions" to sessions.takeIf { it },
            ),
        )
        val people = SpacePeople.of(response, spaceId)
        post(people.people.map { it.id }.toSet().size == people.people.size) { "each person once" }
        return people
    }

    /** Pauses the agents of a space. */
    suspend fun pauseAgents(spaceId: String): SpaceAgentsPause = setAgentsPaused(spaceId, paused = true)

    /** Resumes the agents of a space. */
    suspend fun resumeAgents(spaceId: String): SpaceAgentsPause = setAgentsPaused(spaceId, paused = false)

    suspend fun setAgentsPaused(spaceId: String, paused: Boolean): SpaceAgentsPause {
        pre(isId(spaceId)) { "a space is named by its id" }
        val tool = if (paused) "chief_space_pause" else "chief_space_resume"
        val response = tools.call(tool, ChiefJson.objectOf("spaceId" to spaceId))
        // An answer that does not report the asked state counts as unreadable.
        val outcome = SpaceAgentsPause.of(response, spaceId)?.takeIf { it.paused == paused }
            ?: throw ChiefError.unreadable(tool)
        post(outcome.paused == paused && outcome.spaceId == spaceId) { "the space's agents are as asked" }
        return outcome
    }

    /** Asks the same question in a space. */
    suspend fun askSame(subject: String, spaceId: String): AskSameResult {
        pre(isId(spaceId)) { "a space is named by its id" }
        return ChiefAccessApi(tools).askSame(subject, spaceId)
    }

}
