package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

class SpacesApi internal constructor(@JvmField val tools: ToolClient) {

    /**
     * Answer an invitation by its id. Accepting replies with the Space's id;
     * declining replies with null.
     */
    suspend fun answerInvitation(inviteId: String, accept: Boolean): String? {
        pre(isId(inviteId)) { "an invitation is named by its id" }
        val reply = tools.call("chief_invite_answer", ChiefJson.objectOf("inviteId" to inviteId, "accept" to accept))
        // The call is made either way. Only an acceptance must carry the space id, or it throws.
        return if (!accept) null
        else ChatJson.text(reply["space"]["id"]) ?: throw ChiefError.unreadable("chief_invite_answer")
    }

    /**
     * Bring a cap into a space. Both are ids, never names.
     */
    suspend fun bring(spaceId: String, capId: String): SpaceBrought {
        pre(isId(spaceId) && isId(capId)) { "a space and a cap, by their ids" }
        val reply = tools.call(
            "chief_space_add",
            ChiefJson.objectOf("spaceId" to spaceId, "capId" to capId),
        )
        return SpaceBrought(
            added = reply["added"].bool == true,
            // Any text under `guestsNeedPerson` counts as set.
            guestsNeedPerson = ChatJson.text(reply["guestsNeedPerson"]) != null,
        )
    }

    /**
     * Remove one cap from a space.
     */
    suspend fun remove(spaceId: String, capId: String): JsonElement {
        pre(isId(spaceId) && isId(capId)) { "a space and a cap, by their ids" }
        return tools.call("chief_space_remove", ChiefJson.objectOf("spaceId" to spaceId, "capId" to capId))
    }

    /**
     * What can be added to a space.
     */
    @Throws(ChiefError::class)
    suspend fun addable(spaceId: String): SpaceAddable {
        pre(isId(spaceId)) { "a space by its id" }
        return tools.call("chief_space_addable", ChiefJson.objectOf("spaceId" to spaceId))
            .let(SpaceAddable.Companion::of) ?: throw ChiefError.unreadable("chief_space_addable")
    }

    /**
     * Create a Space.
     */
    suspend fun create(
        name: String,
        about: String?,
        clientRequestKey: String,
        preset: String? = null,
        draft: String? = null,
        draftVersion: Int? = null,
        org: String? = null,
    ): SpaceMade {
        pre(org == null || OrgIds.valid(org)) { "an org by its id" }
        // The name is trimmed before its length check, so "  Ops  " becomes "Ops", 3 characters.
        val aName = name.trim()
        pre(aName.isNotEmpty() && aName.length <= 80) { "a space has a name of up to 80 characters" }
        pre(about == null || about.length <= 1_000) { "what it is for, in at most 1,000 characters" }
        pre(Regex("^[A-Za-z0-9_-]{1,200}$").matches(clientRequestKey)) { "a request key of letters, digits, - and _" }
        // A preset and a draft are never both given.
        pre(preset == null || draft == null) { "a preset or a draft, never both" }
        // A blank or all-space about trims to "" and is sent as null. The 1,000 limit above is
        // checked before trimming.
        val aAbout = about?.trim().orEmpty()
        val reply = tools.call(
            "chief_space_create",
            ChiefJson.objectOf(
                "name" to aName,
                "about" to aAbout.ifEmpty { null },
                "clientRequestKey" to clientRequestKey,
                "preset" to preset,
                "draft" to draft,
                "draftVersion" to draftVersion,
                "org" to org,
            ),
        )
        // A returned id that fails the same isId rule counts as unreadable.
        val spaceId = ChatJson.text(reply["space"]["id"])
            ?.takeIf(Companion::isId) ?: throw ChiefError.unreadable("chief_space_create")
        // The words are read only when security was not applied and the space was already made.
        val security = reply["security"]
        // == false and == true pass only on those exact values, so an absent flag leaves word
        // null.
        val word = if (security["applied"].bool == false &&
            security["alreadyMade"].bool == true
        ) SecurityApplied.of(security).notAllWords else null
        return SpaceMade(spaceId, word, RowOrg.of(reply["org"]))
    }

    /**
     * A space's guests.
     */
    val guests: SpaceGuestsApi
        get() = SpaceGuestsApi(tools)

    /**
     * Each read builds a new SpaceSecurityApi over the same ToolClient, as guests does.
     */
    val security: SpaceSecurityApi
        get() = SpaceSecurityApi(tools)

    /**
     * The org, as the account page reads it.
     */
    suspend fun org() = AccountPageApi(tools).org()

    /** Name a space's discussion by its root; replies with the named discussion. */
    suspend fun nameThread(spaceId: String, rootId: String, title: String): SpaceDiscussion {
        pre(isId(spaceId) && ChatApi.isUuid(rootId) && title.isNotBlank() && title.length <= 200) {
            "a Space, root and title"
        }
        val reply = tools.call("chief_discussion_name", ChiefJson.objectOf(
            "spaceId" to spaceId, "rootId" to rootId, "title" to title))
        // A reply naming a different discussion than rootId is treated as unreadable rather than
        // returned.
        return SpaceDiscussion.of(reply["discussion"])?.takeIf { it.id == rootId }
            ?: throw ChiefError.unreadable("named thread")
    }

    suspend fun pinDiscussion(spaceId: String, rootId: String, pinned: Boolean) {
        pre(isId(spaceId) && ChatApi.isUuid(rootId)) { "a Space and exact discussion" }
        val reply = tools.call("chief_discussion_pin", ChiefJson.objectOf(
            "spaceId" to spaceId, "rootId" to rootId, "pinned" to pinned))
        // The reply must show the same discussion with the asked-for pin state. Any other reply
        // throws, even if the call went through.
        SpaceDiscussion.of(reply["discussion"])?.takeIf { it.id == rootId && it.pinned == pinned }
            ?: throw ChiefError.unreadable("discussion pin")
    }

    /**
     * Add an agent to a space, or remove one. The person's Chief is named "chief";
     * someone else's agent, given with its owner, is only removed.
     */
    suspend fun changeAgent(spaceId: String, agent: String, joining: Boolean, person: String?) {
        pre(isId(spaceId) && (agent == "chief" || ChatApi.isUuid(agent))) {
            "a space and one unchanged participant identity"
        }
        // && binds tighter than ||, so an owner is allowed only when removing an agent other than
        // "chief", and that owner must be an id.
        pre(person == null || !joining && agent != "chief" && isId(person)) {
            "someone else's agent is only removed, by its id, never their Chief"
        }
        // The reply is not read. With no person, owner is sent as null.
        tools.call(
            if (joining) "chief_conversation_agent_add" else "chief_conversation_agent_remove",
            ChiefJson.objectOf("spaceId" to spaceId, "agent" to agent, "owner" to person),
        )
    }

    /**
     * For example, "a b" or 201 characters fails. Only the plain space character is refused.
     */
    companion object {
        /** An id: 1 to 200 characters, with no spaces. */
        fun isId(id: String) = id.isNotEmpty() && id.length <= 200 && !id.contains(" ")
    }
}
