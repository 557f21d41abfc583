package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The more-results button's label, which changes while another page is being read. */
@Composable
fun RowScope.MoreButtonText(model: MemoryModel) {
  // The label is picked on each composition from loadingMore alone.
  ButtonText(if (model.loadingMore) "Reading more…" else "More results")
}
