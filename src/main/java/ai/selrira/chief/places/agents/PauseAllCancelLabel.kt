/*
 * Draws the "Cancel" text in the palette's secondary text colour.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PauseAllCancelLabel(private val colors: Palette) {
  /**
   * Takes a RowScope so it fits where row content is expected.
   */
  @Composable operator fun invoke(scope: RowScope) {
    Text("Cancel", color = colors.textSecondary)
  }
}
