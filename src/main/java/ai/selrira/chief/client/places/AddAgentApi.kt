package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * Adds agents and sessions to spaces through Chief's tools.
 */
class AddAgentApi(private val tools: ToolClient) {

    /** Read what may be added to a space, or with no space when none is
     *  given. The answer names the same space that was asked for. */
    suspend fun choices(spaceId: String?): AddChoices {
        // A null space asks for choices without one. Any other value must be a space id before the
        // tool is called.
        pre(spaceId == null || SpacesApi.isId(spaceId)) { "a space by id, or none" }
        val result = tools.call(
            "chief_agent_add_choices", ChiefJson.objectOf("spaceId" to spaceId))
        val choices = AddChoices.of(result)
        // The answer must name a space exactly when one was asked for. A mismatch breaks this
        // postcondition instead of being returned.
        check(ContractKind.POSTCONDITION, (choices.spaceId == null) == (spaceId == null)) {
            "the door asked" }
        return choices
    }

    /** Make a ready draft of an agent on the harness's computer, placed in each
     *  target space at its level. Targets are pairs of space id and level.
     *  Returns the draft's id. */
    @Throws(ChiefError::class)
    suspend fun prepareHarness(
        harness: AddHarness,
        name: String,
        words: String?,
        targets: List<Pair<String, String>>,
    ): String {
        // The 80-character limit counts the name before trimming, but the trimmed name is what
        // gets sent.
        pre(name.isNotBlank() && name.length <= 80) { "a name for the agent" }
        // Only the claude and codex harnesses, on a computer whose device id is a UUID, pass.
        // Anything else fails with INVALID_INPUT before any tool call.
        if (harness.id !in setOf("claude", "codex") || !AgentsPlaceApi.isUuid(harness.deviceId))
            throw ChiefError(ChiefError.Code.INVALID_INPUT,
                "This harness or computer is unavailable for agent setup.")
        // Null or blank words fall back to a job naming the harness and its computer. The 40,000
        // limit applies to whichever text is used.
        val job = words?.takeIf { it.isNotBlank() }
            ?: "Do what you're asked, with ${harness.name} on ${harness.computer}."
        if (job.length > 40_000) throw ChiefError(ChiefError.Code.INVALID_INPUT,
            "Use up to 40,000 characters for the job.")
        // Levels that reach into the computer also name it.
        val placed = targets.map { (spaceId, level) ->
            val row = mapOf("spaceId" to spaceId, "level" to level)
            // Every other level is sent as just the space id and the level.
            if (level == "folders" || level == "full_computer") row + ("computer" to harness.deviceId)
            else row
        }
        // The draft requires the harness's own computer.
        val fields = ChiefJson.objectOf(
            "name" to name.trim(),
            "job" to job,
            "advanced" to mapOf("harness" to harness.id,
                "machine" to mapOf("deviceId" to harness.deviceId, "required" to true)),
            "spaces" to placed)
        val draft = tools.call("chief_agent_draft", ChiefJson.objectOf(
            "action" to "create", "words" to job, "fields" to fields, "ready" to true))
        val id = ChatJson.text(draft.get("draft").get("id"))
        // A missing id, or one that fails the space-id check, counts as an unreadable answer.
        if (id == null || !SpacesApi.isId(id)) throw ChiefError.unreadable("chief_agent_draft")
        return id
    }

    /** Name a session and add it to each space at its level. Levels are pairs
     *  of space id and level. */
    suspend fun addSession(session: AddSession, name: String, levels: List<Pair<String, String>>) {
        pre(name.isNotBlank() && name.length <= 80) { "a name for the session" }
        // Naming comes first, so a failed rename leaves every space unchanged.
        tools.call("chief_collaboration_name",
            ChiefJson.objectOf("contextId" to session.contextId, "name" to name.trim()))
        val agent = "session:${session.contextId}"
        // Register every space at here first, then set each one that asked
        // for another level.
        levels.forEach { (spaceId, _) ->
            tools.call("chief_space_agent_set", ChiefJson.objectOf(
                "spaceId" to spaceId, "agent" to agent, "level" to "here"))
        }
        // Nothing here undoes earlier calls. If a call fails partway through, the spaces set
        // before it keep their settings.
        levels.forEach { (spaceId, level) ->
            if (level != "here") tools.call("chief_space_agent_set", ChiefJson.objectOf(
                "spaceId" to spaceId, "agent" to agent, "level" to level))
        }
    }

    /** Add an agent to a space at the `here` level. */
    suspend fun addHere(spaceId: String, agent: String): JsonElement {
        pre(SpacesApi.isId(spaceId) && agent.isNotBlank()) { "a space and an agent" }
        return tools.call("chief_space_agent_set",
            ChiefJson.objectOf("spaceId" to spaceId, "agent" to agent, "level" to "here"))
    }
}
