package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.BoardItemDetail
import ai.selrira.chief.client.places.SpaceBoardApi

// Fetch the item's details from the space's board.
internal suspend fun SpaceBoardApi.showItem(space: String, item: BoardItem): BoardItemDetail = show(space, item.id)
