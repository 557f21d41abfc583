/*
 * Wraps the chief_space_draft tool so callers can create, find, read, change, drop and ask about
 * Space drafts, and wraps chief_space_draft_create_space to turn a draft into a Space. Each method
 * checks its arguments with pre before calling the tool client, and each call sends a JSON object
 * whose "action" field picks the operation. Create, latest, read and update decode the reply with
 * SpaceDraftView.of, passing the tool name along. The only state is the tool client.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

/** Space drafts through `chief_space_draft`: create / latest / read / update / drop / ask, and createSpace. */
class SpaceDraftsApi(@JvmField val tools: ToolClient) {

    suspend fun create(words: String, org: String?): SpaceDraftView {
        // Words must be non-blank and at most 4000 characters, and an org, when given, must pass
        // SpacesApi.isId.
        pre(words.isNotBlank() && words.length <= 4000) { "a bounded number of words" }
        pre(org == null || SpacesApi.isId(org)) { "an org, by id, when one is named" }
        val result = tools.call("chief_space_draft", ChiefJson.objectOf(
            "action" to "create", "words" to words, "org" to org))
        return SpaceDraftView.of(result, "chief_space_draft")
    }

    /**
     * A read without a draftId gives the latest draft.
     */
    suspend fun latest(): SpaceDraftView? = try {
        val result = tools.call("chief_space_draft", ChiefJson.objectOf("action" to "read"))
        SpaceDraftView.of(result, "chief_space_draft")
    } catch (error: ChiefError) {
        // Only NOT_FOUND becomes null, so "no draft yet" differs from a failed call; every other
        // ChiefError is rethrown unchanged.
        if (error.code == ChiefError.Code.NOT_FOUND) null else throw error
    }

    suspend fun read(draftId: String): SpaceDraftView {
        pre(SpacesApi.isId(draftId)) { "a draft" }
        val result = tools.call("chief_space_draft", ChiefJson.objectOf("action" to "read", "draftId" to draftId))
        return SpaceDraftView.of(result, "chief_space_draft")
    }

    /**
     * The version is nullable here and is passed as given, unlike createSpace, which requires a
     * version of 1 or more.
     */
    suspend fun update(draftId: String, version: Int?, changes: DraftChanges): SpaceDraftView {
        pre(SpacesApi.isId(draftId)) { "a draft" }
        val result = tools.call("chief_space_draft", ChiefJson.objectOf(
            "action" to "update", "draftId" to draftId, "version" to version,
            "name" to changes.name,
            "about" to changes.about,
            "preset" to changes.preset,
            "people" to changes.people,
            "emails" to changes.emails,
            "agents" to changes.agents,
            "withChief" to changes.withChief,
            "askFirst" to changes.askFirst,
            "org" to changes.org,
        ))
        return SpaceDraftView.of(result, "chief_space_draft")
    }

    suspend fun drop(draftId: String) {
        pre(SpacesApi.isId(draftId)) { "a draft" }
        // The reply is not read, so drop returns nothing, and a tool error still reaches the
        // caller.
        tools.call("chief_space_draft", ChiefJson.objectOf("action" to "drop", "draftId" to draftId))
    }

    /**
     * Ask Chief about the draft. The conversation id is read from `chief.conversationId`;
     * null when it is missing, empty, longer than 200 characters or contains a space.
     */
    suspend fun ask(words: String): String? {
        pre(words.isNotBlank() && words.length <= 4000) { "a bounded number of words" }
        val result = tools.call("chief_space_draft", ChiefJson.objectOf("action" to "ask", "words" to words))
        // The length check keeps ids of up to 200 characters: 200 passes, 201 gives null, as does
        // any id with a space.
        return result["chief"]["conversationId"].string?.takeIf { it.isNotEmpty() && it.length < 201 && ' ' !in it }
    }

    /** Makes a Space from a draft at a version; the reply names the Space and what could not be made. */
    suspend fun createSpace(draftId: String, version: Int): DraftMade {
        pre(SpacesApi.isId(draftId) && version >= 1) { "a draft at a version" }
        val result = tools.call("chief_space_draft_create_space", ChiefJson.objectOf(
            "draftId" to draftId, "version" to version))
        val spaceView = result["space"]
        // A reply whose space id is missing or fails SpacesApi.isId is treated as unreadable and
        // throws rather than returning a DraftMade.
        val id = spaceView["id"].string?.takeIf { SpacesApi.isId(it) }
            ?: throw ChiefError.unreadable("chief_space_draft_create_space")
        // "did not make" — what:why pairs.
        val notMade = (result["notMade"].array ?: emptyList()).mapNotNull { item ->
            val what = item["what"].string
            val why = item["why"].string
            // {"what":"agents","why":"no seat"} gives "agents: no seat", {"what":"agents"} gives
            // "agents", and an item with no "what" is dropped; a missing "notMade" array gives an
            // empty list.
            when { what != null && why != null -> "$what: $why"; what != null -> what; else -> null }
        }
        return DraftMade(id, notMade)
    }

    companion object
}
