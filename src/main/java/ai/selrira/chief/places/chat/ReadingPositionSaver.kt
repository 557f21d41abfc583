package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Tracks the reader's scrolling: reports movement to [ChatReading.readerMoved], notes the visible
 * messages once the list settles, and saves the reading position.
 */
class ReadingPositionSaver(
    private val reading: ChatReading,
    private val scrolled: BooleanArray,
    private val near: Int,
    private val thread: ChatThread,
    private val listState: LazyListState,
    private val readingRoot: String?,
    private val currentItemsDelegate: State<List<ChatItem>>,
) {
    suspend fun onTriple(triple: Triple<Boolean, Int, Set<String>>) {
        // scrolled is a one-element array shared with the caller, so the flag persists across
        // calls.
        val (scrolling, distance, visible) = triple
        if (scrolling) {
            // A scroll only counts as the reader's own while no target is pending.
            if (reading.target == null) scrolled[0] = true
            // Movement is reported on every scrolling state, even a scroll made while a target is
            // pending.
            reading.readerMoved(distance, near)
        } else if (scrolled[0]) {
            // Clearing the flag makes the bottom check below run once per reader scroll.
            scrolled[0] = false
            // Once a scroll ends within reach of the bottom, a reader who wasn't following
            // is reported as moved.
            if (distance <= near && !reading.following) reading.readerMoved(distance, near)
        }
        // Nothing counts as visible while scrolling; the visible messages are noted once the
        // list has settled.
        thread.noteVisibleMessages(emptySet())
        if (!scrolling) {
            // Debounce so a fling's last resting position wins over its intermediates.
            delay(200)
            // The collector uses collectLatest, so a new state during the delay cancels this call
            // and nothing below runs for intermediate positions.
            val me = visible
            thread.noteVisibleMessages(me)
            // Save the reading position, anchored at the first visible item.
            val anchor = ChatItems.readingAnchor(
                currentItemsDelegate.value,
                listState.firstVisibleItemIndex - 1,
                listState.firstVisibleItemScrollOffset,
            )
            // The anchor was computed from firstVisibleItemIndex minus one, so list index 0 maps
            // to -1 among the items.
            thread.saveReading(reading, readingRoot, anchor)
        }
    }
}
