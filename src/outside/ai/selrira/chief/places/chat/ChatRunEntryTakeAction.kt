package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

/** Asks the Chief to take the item; returns the result line to show. */
internal class ChatRunEntryTakeAction(

    private val item: BoardItem,

    ) : suspend SpaceBoardApi.(String) -> String {

    override suspend operator fun invoke(api: SpaceBoardApi, space: String): String {

        // This always yields a line, even on success, because the outcome is never checked. The
        // fallback is used only when words is null.
        return api.chiefTake(space, item.id).words ?: "Your Chief could not take this item now."
    }
}
