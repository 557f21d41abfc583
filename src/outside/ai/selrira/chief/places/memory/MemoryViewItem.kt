/*
 * Shows one memory view summary as a clickable row.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryViewSummary
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One memory view. */
@Composable
internal fun MemoryViewItem(view: MemoryViewSummary, scope: CoroutineScope, model: MemoryModel) {
    // With no handle the click is ignored; otherwise open launches in scope.
    MemoryViewRow(view) { view.handle?.let { h -> scope.launch { model.open(h) } } }
}
