/*
 * Asks the board API to reopen one item of a run, and always returns null.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

suspend fun reopenRunItem(
    api: SpaceBoardApi,
    run: String,
    item: BoardItem,
): String? {
    api.reopen(run, item.id)
    return null
}
