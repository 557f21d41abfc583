/*
 * Wraps one board item as a suspend action with the same shape as the claim and comment actions.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

/** Releases the item; leaves no notice. */
internal class ChatRunEntryReleaseAction(

    private val item: BoardItem,

    ) : suspend SpaceBoardApi.(String) -> String? {

    override suspend operator fun invoke(api: SpaceBoardApi, space: String): String? {
        api.release(space, item.id)
        // Returns null regardless of the release reply.
        return null
    }
}
