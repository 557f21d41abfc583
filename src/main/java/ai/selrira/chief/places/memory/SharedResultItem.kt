package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.SharedRecall

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One passage found in what was shared; tapping it opens the original by its handle. */
@Composable
internal fun SharedResultItem(found: SharedRecall, scope: CoroutineScope,
    model: SharedModel, i: Int) {
    // Passages and handles must both hold index i; sources may be shorter, and a missing source
    // shows as empty.
    SharedPassageRow(found.passages[i],
        found.handles[i],
        found.sources.getOrNull(i) ?: ""
    ) { scope.launch { model.openOriginal(found.handles[i]) } }
}
