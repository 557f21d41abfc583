package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

/** Claims the item; returns a notice when the claim did not go through, or null when it did. */
internal class ChatRunEntryClaimAction(

    private val item: BoardItem,

    ) : suspend SpaceBoardApi.(String) -> String? {

    override suspend operator fun invoke(api: SpaceBoardApi, space: String): String? {

        val claim = api.claim(space, item.id)

        // Only the exact outcome "claimed" counts as success. Any other outcome shows the server's
        // words, or the fallback when they are null.
        return if (
            claim.outcome == "claimed") {

            null

        } else {

            claim.words ?: "Chief could not take this item for you now."

        }
    }
}
