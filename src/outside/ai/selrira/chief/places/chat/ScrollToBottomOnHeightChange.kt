package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

/**
 * Reacts to a change in the list's viewport height. When the viewport shrinks and the reader is
 * following the latest messages, the list scrolls back down to the end.
 */
class ScrollToBottomOnHeightChange(
    private val previousHeight: Ref.IntRef,
    private val listState: LazyListState,
    private val quickRoot: String?,
    private val reading: ChatReading,
    private val currentItemsDelegate: State<List<ChatThreadItem>>,
) {
    suspend fun onHeight(h: Int) {
        // A height of zero or less means no layout yet. Skipping it keeps 0 out of previousHeight,
        // where it would make the next height look like a first measure.
        if (h <= 0) return
        val firstMeasure = previousHeight.element == 0
        val shrank = !firstMeasure && h < previousHeight.element
        previousHeight.element = h
        // The height is stored before this check, so a change seen during a scroll still becomes
        // the baseline for the next comparison.
        if (listState.isScrollInProgress) return
        // In a quick thread, keep its root row in view on the first measure and whenever the
        // viewport shrinks.
        if (quickRoot != null && (firstMeasure || shrank)) {
            keepRowInView(listState, currentItemsDelegate.value, quickRoot)
            return
        }
        // A first measure never scrolls here. Only a shrink while following, with room left to
        // scroll, does.
        if (shrank && reading.following && listState.canScrollForward) {
            listState.scrollToItem(currentItemsDelegate.value.size + 1)
        }
    }
}
