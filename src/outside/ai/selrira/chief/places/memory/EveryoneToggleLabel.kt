/*
 * Renders the text of a button that switches between a shortened people list and everyone.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EveryoneToggleLabel(
  private val everyone: List<MemoryPerson>,
  private val allState: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    // With allState false and five people this reads "Show everyone (5)"; when true it reads "Show
    // fewer".
    ButtonText(
      if (allState.value) "Show fewer" else "Show everyone (${everyone.size})"
    )
  }
}
