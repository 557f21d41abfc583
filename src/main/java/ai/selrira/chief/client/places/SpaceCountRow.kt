package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** One space's counts: its tally, its main chat's, each discussion's, and what waits to manage. */
data class SpaceCountRow(
    val id: String,
    val name: String,
    val conversationId: String?,
    val tally: SpaceTally,
    val mainChat: SpaceTally,
    val discussions: List<SpaceDiscussionTally>,
    val manageWaiting: Int,
) {
    /** The row once opened: nothing unread in it or its discussions. */
    fun read(): SpaceCountRow =
        copy(tally = tally.read(), mainChat = mainChat.read(), discussions = discussions.map { SpaceDiscussionTally(it.id, it.title, it.tally.read()) })

    companion object {
        /** Null for a value without an id or a name. */
        fun of(value: JsonElement): SpaceCountRow? {
            val id = ChatJson.text(value.get("spaceId")) ?: ChatJson.text(value.get("id")) ?: return null
            val name = ChatJson.text(value.get("name")) ?: return null
            val seen = mutableSetOf<String>()
            return SpaceCountRow(
                id = id,
                name = name,
                conversationId = ChatJson.text(value.get("conversationId")),
                tally = SpaceTally.of(value),
                mainChat = SpaceTally.of(value.get("mainChat")),
                discussions = value.get("discussions").array.orEmpty().mapNotNull { d ->
                    val root = ChatJson.text(d.get("rootId")) ?: ChatJson.text(d.get("id")) ?: return@mapNotNull null
                    SpaceDiscussionTally(root, ChatJson.text(d.get("title")) ?: "A discussion", SpaceTally.of(d))
                }.filter { seen.add(it.id) },
                manageWaiting = ChatJson.count(value.get("manageWaiting")),
            )
        }
    }
}
