package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

// Reacts to growth of the thread's spoken length.
suspend fun watchSpokenLength(
  thread: ChatThread,
  reading: ChatReading,
  listState: LazyListState,
  currentItems: State<List<ChatItem>>,
) {
  // snapshotFlow emits only when spokenLength differs from the last value, so equal reads produce
  // no tick.
  snapshotFlow { thread.spokenLength() }
    .drop(1)  // skip the current value; only later changes count
    .collect(FollowScroller(reading, listState, currentItems))
}
