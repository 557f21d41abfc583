package ai.selrira.chief.places.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content of the ask panel: shows the label as plain text.
class BoardAskPanelLambda(val label: String) : @Composable RowScope.() -> Unit {
  /**
   * label is fixed at construction, so showing a different label needs a new instance.
   */
  @Composable
  public override operator fun invoke(p1: RowScope) {
    Text(text = label)
  }
}
