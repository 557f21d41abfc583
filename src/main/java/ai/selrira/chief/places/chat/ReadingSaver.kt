package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// On leaving the thread: saves the reading anchor, then marks the thread hidden.
// Each step is guarded on its own so a failed save still hides the thread.
class ReadingSaver(
  private val listState: LazyListState,
  private val thread: ChatThread,
  private val reading: ChatReading,
  private val readingRoot: String,
  private val currentItems: State<List<ChatItem>>,
) : DisposableEffectResult {
  override fun dispose() {
    try {
      // The list has one leading slot, so the item index is one less.
      val first = listState.firstVisibleItemIndex
      // This is the pixel offset within that row, so the anchor can point partway into it.
      val off = listState.firstVisibleItemScrollOffset
      // Example: index 0 is the leading slot and yields -1, while index 5 yields item 4.
      thread.saveReading(reading, readingRoot, ChatItems.readingAnchor(currentItems.value, first - 1, off))
    } catch (t: Throwable) {
      // Errors Boundary accepts are swallowed. Any other error is rethrown, which skips
      // setVisible.
      if (!Boundary.contains(t)) throw t
    }
    try {
      thread.setVisible(false)
    } catch (t: Throwable) {
      if (!Boundary.contains(t)) throw t
    }
  }
}
