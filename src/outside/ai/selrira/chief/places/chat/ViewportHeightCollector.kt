/*
 * Each new viewport height goes to a handler that shares the caller's previous-height reference,
 * so successive heights are compared with each other.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collectLatest

/**
 * Watches the height of the list's viewport and hands every new value to
 * [ScrollToBottomOnHeightChange].
 */
class ViewportHeightCollector(
    private val listState: LazyListState,
    private val previousHeight: Ref.IntRef,
    private val quickRoot: String?,
    private val reading: ChatReading,
    private val currentItemsDelegate: State<List<ChatThreadItem>>,
) {
    suspend fun collect() {
        // collectLatest cancels a still-running handler, such as a pending scroll, when a newer
        // height arrives; the previous height is stored before any suspension.
        snapshotFlow { listState.layoutInfo.viewportSize.height }
            .collectLatest(ScrollToBottomOnHeightChange(previousHeight, listState, quickRoot, reading, currentItemsDelegate)::onHeight)
    }
}
