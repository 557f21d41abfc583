/*
 * Fills a place page's column with the memory overview, passing the part, map callback, model,
 * coroutine scope and composing flag unchanged to OverviewPlaceBody.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ManageColumn
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class OverviewPlaceContent(
  private val part: MemoryPart,
  private val showMap: () -> Unit,
  private val model: MemoryModel,
  private val scope: CoroutineScope,
  private val composingState: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
  @Composable
  override fun invoke(placePage: ColumnScope) {
    // ManageColumn provides the column layout, and the body is drawn inside its content.
    ManageColumn {
      OverviewPlaceBody(part, showMap, model, scope, composingState)
    }
  }
}
