package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * Each call checks its ids with pre before any tool call, so bad input fails before a request is
 * sent.
 */
class SpacesApi internal constructor(val tools: ToolClient) {

    companion object {
        /** A plausible id: 1 to 200 characters, with no spaces. */
        fun isId(id: String): Boolean =
            id.isNotEmpty() && id.length <= 200 && !id.contains(" ")
    }

    /** Join a space from its link. */
    suspend fun join(link: String): SpaceJoined {
        // The check and the request both use the trimmed link, so a link of only whitespace fails
        // and surrounding spaces are never sent.
        val token = link.trim()
        pre(token.isNotEmpty() && token.length <= 2_000) { joinLinkMessage() }
        val body =
            tools.call(
                "chief_space_join",
                ChiefJson.objectOf("link" to token),
            )
        // Both status and spaceId are required; if either is missing or not text, the join counts
        // as unreadable.
        val status =
            ChatJson.text(get(body, "status")) ?: throw ChiefError.unreadable("chief_space_join")
        val spaceId =
            ChatJson.text(get(body, "spaceId")) ?: throw ChiefError.unreadable("chief_space_join")
        return SpaceJoined(status = status, spaceId = spaceId)
    }

    private fun joinLinkMessage(): String {
        return "a space's link"
    }

    private fun acceptJoinTokenMessage(): String {
        return "a join link's cbj_ token"
    }

    private fun acceptJoinDoneMessage(): String {
        return "the space joined"
    }

    private fun memoryAskIdsMessage(): String {
        return "a space and an ask, by id"
    }

    private fun memoryAskAnswerMessage(): String {
        return "the ask asked for, of its space"
    }

    /** One of a space's held memory asks, by id. */
    suspend fun memoryAsk(
        spaceId: String,
        requestId: String,
    ): SpaceMemoryAsk {
        // requestId must pass isId and also be at most 40 characters, so a 41-character id fails
        // here.
        pre(isId(spaceId) &&
            isId(requestId) &&
            requestId.length <= 40) { memoryAskIdsMessage() }
        val body =
            tools.call(
                "chief_space_memory_ask_show",
                ChiefJson.objectOf("spaceId" to spaceId, "requestId" to requestId),
            )
        val ask =
            SpaceMemoryAsk.of(body) ?: throw ChiefError.unreadable("chief_space_memory_ask_show")
        // An ask other than the one asked for, or of another space, is unreadable.
        if (ask.id != requestId || ask.spaceId != spaceId) {
            throw ChiefError.unreadable("chief_space_memory_ask_show")
        }
        // This always holds when reached, because any mismatch threw just above.
        post(ask.id == requestId && ask.spaceId == spaceId) { memoryAskAnswerMessage() }
        return ask
    }

    private fun oneSpaceMessage(): String {
        return "a space is named by its id"
    }

    /** The memory of a space. */
    suspend fun memory(spaceId: String): SpaceMemory? {
        pre(isId(spaceId)) { oneSpaceMessage() }
        val body =
            tools.call(
                "chief_space_memory_show",
                ChiefJson.objectOf("spaceId" to spaceId),
            )
        // A null from SpaceMemory.of is returned as it is rather than thrown, unlike memoryAsk.
        return SpaceMemory.of(body)
    }

    /**
     * Keep a space's memory, or remove it (`on = false`). Returns the memory read
     * back from the answer.
     */
    suspend fun setMemory(
        spaceId: String,
        on: Boolean,
    ): SpaceMemory? {
        pre(isId(spaceId)) { oneSpaceMessage() }
        // Keeping sends remove as null and removing sends true; remove is never sent as false.
        val body =
            tools.call(
                "chief_space_memory_set",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "remove" to if (on) null else true,
                ),
            )
        return SpaceMemory.of(body)
    }

    private fun capInSpaceMessage(): String {
        return "a cap in a space"
    }

    /** Set whether one cap in a space is callable, and read back what was revoked. */
    suspend fun setCallable(
        capId: String,
        spaceId: String,
        callable: Boolean,
    ): List<String> {
        pre(isId(spaceId) && isId(capId)) { capInSpaceMessage() }
        val body =
            tools.call(
                "chief_space_cap_update",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "capId" to capId,
                    "callable" to callable,
                ),
            )
        // A revoked entry is plain text, or an object named by its title or capId.
        return (get(body, "revoked").array ?: emptyList()).mapNotNull { entry ->
            ChatJson.text(entry) ?: ChatJson.text(get(entry, "title")) ?: ChatJson.text(get(entry, "capId"))
        }
    }

    /** Switch guests on or off for one cap in a space. Returns whether they are on. */
    suspend fun setGuests(
        capId: String,
        spaceId: String,
        guests: Boolean,
    ): Boolean {
        pre(isId(spaceId) && isId(capId)) { capInSpaceMessage() }
        val body =
            tools.call(
                "chief_space_cap_update",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "capId" to capId,
                    "guests" to guests,
                ),
            )
        // If the answer has no spaceCap.guests flag, the requested value is returned, so the
        // result may echo the request rather than the answer.
        return get(get(body, "spaceCap"), "guests").bool ?: guests
    }

    suspend fun shareLink(spaceId: String): SpaceShareLink? {
        pre(isId(spaceId)) { shareSpaceMessage() }
        val body =
            tools.call(
                "chief_space_share_show",
                ChiefJson.objectOf("spaceId" to spaceId),
            )
        return SpaceShareLink.of(body)
    }

    private fun shareSpaceMessage(): String {
        return "a space is named by its id"
    }

    private fun shareLinkMessage(): String {
        return "the link, live"
    }

    /**
     * The raw answer is returned without being read here.
     */
    suspend fun stopShare(spaceId: String): JsonElement {
        pre(isId(spaceId)) { shareSpaceMessage() }
        val body =
            tools.call(
                "chief_space_share_revoke",
                ChiefJson.objectOf("spaceId" to spaceId),
            )
        return body
    }

    suspend fun decideShare(
        requestId: String,
        spaceId: String,
        admit: Boolean,
    ): JsonElement {
        // requestId is only checked for length, not with isId, so it may contain spaces.
        pre(isId(spaceId) &&
            requestId.isNotEmpty() &&
            requestId.length <= 200) { "someone at a space's link" }
        val body =
            tools.call(
                "chief_space_share_decide",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "requestId" to requestId,
                    "admit" to admit,
                ),
            )
        return body
    }

    private fun heldAnswersSpaceMessage(): String {
        return "a space is named by its id"
    }

    private fun heldAnswersOnceMessage(): String {
        return "each answer once"
    }

    private fun decideAnswerSpaceMessage(): String {
        return "an answer in a space"
    }

    /**
     * Send a held answer, with the given text when there is any, or send nothing.
     * The text goes only when sending.
     */
    suspend fun decideAnswer(
        answerId: String,
        spaceId: String,
        send: Boolean,
        text: String?,
        sharedOnly: Boolean,
    ): JsonElement {
        // answerId is only checked for length, not with isId, so it may contain spaces.
        pre(isId(spaceId) &&
            answerId.isNotEmpty() &&
            answerId.length <= 200) { decideAnswerSpaceMessage() }
        // A null text passes, but empty text fails; text is checked even when send is false,
        // though it is then dropped.
        pre(text?.length?.let { it in 1..10_000 } ?: true) { decideAnswerWordsMessage() }
        // text is sent only when send is true, and sharedOnly is sent as true or null, never
        // false.
        val body =
            tools.call(
                "chief_space_answer",
                ChiefJson.objectOf(
                    "spaceId" to spaceId,
                    "answerId" to answerId,
                    "send" to send,
                    "text" to if (send) text else null,
                    "sharedOnly" to if (sharedOnly) true else null,
                ),
            )
        return body
    }

    private fun decideAnswerWordsMessage(): String {
        return "words, when there are any"
    }

    private fun tagChipsOnceMessage(): String {
        return "each chip once"
    }
}
