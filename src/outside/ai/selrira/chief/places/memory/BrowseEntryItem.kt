/*
 * Shows one browse entry as a clickable row.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.BrowseEntry
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One browsable entry. */
@Composable
internal fun BrowseEntryItem(entry: BrowseEntry, scope: CoroutineScope, model: MemoryModel) {
    // A null handle makes the click do nothing; otherwise open is launched in scope.
    BrowseRow(entry) { entry.handle?.let { h -> scope.launch { model.open(h) } } }
}
