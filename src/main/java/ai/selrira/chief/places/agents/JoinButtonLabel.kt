package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class JoinButtonLabel(
  private val busy: Boolean,
) {
  
  /** The add-agents button's label, which changes while the agents are being added. */
  @Composable
  fun RowScope.Label() {
    // busy is fixed when the object is built, so the label changes only when a new instance is
    // made.
    ButtonText(if (busy) "Adding…" else "Add agents")
  }
}
