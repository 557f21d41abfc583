package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/** Watches whether the list is scrolling, its distance from the bottom and the visible message ids,
 * and hands each distinct change to [ReadingPositionSaver]. */
class ScrollStateCollector(
    private val listState: LazyListState,
    private val currentItemsDelegate: State<List<ChatThreadItem>>,
    private val reading: ChatReading,
    private val scrolled: BooleanArray,
    private val near: Int,
    private val thread: ChatThread,
    private val readingRoot: String?,
) {
    /**
     * One saver handles every emission, and its state lives in the shared scrolled array.
     */
    suspend fun collect() {
        // distinctUntilChanged drops repeated triples. collectLatest cancels an unfinished
        // onTriple, including its 200 ms delay, when a newer state arrives.
        snapshotFlow { Triple(listState.isScrollInProgress, distanceFromBottom(listState), visibleMessageIds(listState, currentItemsDelegate.value)) }
            .distinctUntilChanged()
            .collectLatest(ReadingPositionSaver(reading, scrolled, near, thread, listState, readingRoot, currentItemsDelegate)::onTriple)
    }
}
