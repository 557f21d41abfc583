/*
 * Fetches, queries and removes the guests of a space through three named tool calls on a
 * ToolClient. Each method first checks its ids with pre, sends them as a JSON object, and then
 * reads fields off the returned value. Guest listing keeps one guest per introductionId and adds
 * the more and mine flags, while the other two calls return the server's note text.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * Guests of a space.
 * Identity is mechanical: we dedup introductionId, never names; "same person"
 * is the server's judgement, never ours.
 */
class SpaceGuestsApi(private val tools: ToolClient) {

    suspend fun guests(spaceId: String): SpaceGuestList {
        pre(SpacesApi.isId(spaceId)) { "a space is named by its id" }
        val value = tools.call("chief_space_guests", ChiefJson.objectOf("spaceId" to spaceId))
        // A missing or non-array guests field throws an unreadable error naming the tool, while an
        // empty array gives an empty list.
        val list = value["guests"].array ?: throw ChiefError.unreadable("chief_space_guests")
        // Entries that SpaceGuest.of turns into null are dropped, and distinctBy keeps only the
        // first of any repeated introductionId.
        val guests = list.mapNotNull { SpaceGuest.of(it) }
            // Dedup by introductionId: a guest listed twice is kept once.
            .distinctBy { it.introductionId }

        post(guests.map { it.introductionId }.toSet().size == guests.size) { "each guest once" }
        // more reads true only for a boolean true; absent or false both give false.
        return SpaceGuestList(
            guests = guests,
            more = value["more"].bool == true,
            // Absent reads as not-yours.
            mine = value["mine"].bool == true,
        )
    }

    suspend fun samePerson(
        spaceId: String,
        guestId: String,
        questionId: String,
        answer: String,
    ): String? {
        // questionId must be 1 to 40 characters long, and answer must be one of
        // GuestSamePerson.KNOWN.
        pre(
            SpacesApi.isId(spaceId) && SpacesApi.isId(guestId) &&
                questionId.isNotEmpty() && questionId.length <= 40 &&
                answer in GuestSamePerson.KNOWN,
        ) { "a guest of a space, the question as read, and an answer the server takes" }

        val value = tools.call(
            "chief_space_guest_same_person",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "guestId" to guestId,
                "questionId" to questionId,
                "answer" to answer,
            ),
        )
        return ChatJson.text(value["note"])
    }

    suspend fun remove(spaceId: String, guestId: String, agentId: String?): GuestRemoved {
        pre(SpacesApi.isId(spaceId) && SpacesApi.isId(guestId)) { "a guest of a space, by their ids" }
        pre(agentId == null || SpacesApi.isId(agentId)) { "an agent by edge's id" }
        val value = tools.call(
            "chief_space_guest_remove",
            ChiefJson.objectOf(
                "spaceId" to spaceId,
                "guestId" to guestId,
                "agentId" to agentId,
            ),
        )
        // guest is true only when no agentId was sent and removed isn't "agent", so passing any
        // agentId always gives false.
        return GuestRemoved(
            guest = ChatJson.text(value["removed"]) != "agent" && agentId == null,
            note = ChatJson.text(value["note"]),
        )
    }
}
