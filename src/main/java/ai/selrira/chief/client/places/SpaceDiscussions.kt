package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** The discussions of a space, with the main chat's tally and its last activity. */
public data class SpaceDiscussions(
    public val spaceId: String,
    public val conversationId: String?,
    public val mainChat: SpaceTally,
    public val mainLastAt: Instant?,
    public val discussions: List<SpaceDiscussion>,
) {
    init {
        pre(spaceId.isNotEmpty()) { "the discussions of a space" }
        // Ids are unique, so discussion(id) can match at most one entry.
        pre(discussions.map { it.id }.toSet().size == discussions.size) { "each discussion once" }
    }

    /** The discussion with [id], or null if there is none. */
    public fun discussion(id: String): SpaceDiscussion? = discussions.firstOrNull { it.id == id }

    /** The discussions that are not archived. */
    public val open: List<SpaceDiscussion> get() = discussions.filter { !it.archived }

    public companion object {
        /** The discussions of [spaceId] from a listing answer, once each, listing order kept. */
        public fun of(answer: JsonElement, spaceId: String): SpaceDiscussions {
            // A listing without a discussions array is unreadable, not an empty space.
            val list = answer["discussions"].array
                ?: throw ChiefError.unreadable("chief_discussion_list")
            // seen.add is false for an id already kept, so a repeated id keeps only its first
            // entry, as the uniqueness rule requires.
            val seen = mutableSetOf<String>()
            // The answer's spaceId wins over the argument. Entries that SpaceDiscussion.of turns
            // into null are dropped before duplicates are removed.
            return SpaceDiscussions(
                spaceId = ChatJson.text(answer["spaceId"]) ?: spaceId,
                conversationId = ChatJson.text(answer["conversationId"]),
                mainChat = SpaceTally.of(answer["mainChat"]),
                mainLastAt = ChatJson.date(answer["mainChat"]["lastAt"]),
                discussions = list.mapNotNull(SpaceDiscussion::of).filter { seen.add(it.id) },
            )
        }
    }
}
