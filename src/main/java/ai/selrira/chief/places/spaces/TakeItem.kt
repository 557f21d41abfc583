package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.BoardItemDetail
import ai.selrira.chief.client.places.SpaceBoardApi

import androidx.compose.runtime.MutableState

// Claim an item for your Chief, then open its refreshed detail and close the finish and
// give sheets.
internal suspend fun SpaceBoardApi.takeItem(
    space: String,
    item: BoardItem,
    opened: MutableState<BoardItemDetail?>,
    finishing: MutableState<Boolean>,
    giving: MutableState<Boolean>,
): String {
    val claim = chiefTake(space, item.id)
    // Fetched after the claim so the opened detail shows the item as taken.
    opened.value = show(space, item.id)
    finishing.value = false
    giving.value = false
    // A claim without words gets a fixed fallback message.
    return claim.words ?: "Your Chief could not take this item now."
}
