/*
 * Draws a source summary row whose open action launches model.browse for that summary in the given
 * scope.
 */
package ai.selrira.chief.places.memory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SourceSummaryRowContent(
  private val scope: CoroutineScope,
  private val model: MemoryModel,
) : @Composable (MemorySourceSummary) -> Unit {
  @Composable
  override fun invoke(summary: MemorySourceSummary) {
    // The keyed remember reuses the click lambda until the scope, model or summary changes.
    val open: () -> Unit = remember(scope, model, summary) {
      { scope.launch { model.browse(summary) } }
    }
    SourceRow(summary, open)
  }
}
