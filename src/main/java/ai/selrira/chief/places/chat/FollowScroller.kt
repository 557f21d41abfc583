package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// On each growth tick: when not following, count the new content as unread;
// otherwise, if idle and not at the end, jump to the slot past the last item.
class FollowScroller(
  private val reading: ChatReading,
  private val listState: LazyListState,
  private val currentItems: State<List<ChatItem>>,
) : FlowCollector<Int> {
  override suspend fun emit(tick: Int) {
    if (!reading.following) reading.contentArrived()
    else if (!listState.isScrollInProgress && listState.canScrollForward)
      // With the leading slot, items sit at 1..size, so 3 items give index 4.
      listState.scrollToItem(currentItems.value.size + 1)
  }
}
