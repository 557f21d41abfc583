/*
 * Takes an item back from a run, and returns null when Chief claimed it.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi

suspend fun takeBackRunItem(
    api: SpaceBoardApi,
    run: String,
    item: BoardItem,
): String? {
    val claim = api.takeBack(run, item.id)
    if (claim.outcome == "claimed") return null
    // Any other outcome gives the claim's words, or this fixed line when it has none.
    return claim.words ?: "It went back on the board, but Chief could not take it for you now."
}
