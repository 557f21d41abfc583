package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyListState

// The list has one leading slot before the items, hence row + 1.
suspend fun scrollToRow(listState: LazyListState, row: Int) { listState.animateScrollToItem(row + 1) }
