package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

/** Posts the given words as a comment on the item; leaves no notice. */
internal class ChatRunEntryCommentAction(

    private val item: BoardItem,

    private val words: String,

    ) : suspend SpaceBoardApi.(String) -> String? {

    /**
     * The result of comment is ignored and null means no notice. An exception from the call
     * reaches the caller.
     */
    override suspend operator fun invoke(api: SpaceBoardApi, space: String): String? {
        api.comment(space, item.id, words)
        return null
    }
}
