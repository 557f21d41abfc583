package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.SystemConnectCode
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SystemConnectButtonLabel(
  private val made: MutableState<SystemConnectCode?>,
) {
  
  /** The get-a-code button's label, which changes once a code has been made. */
  @Composable
  fun RowScope.Label() {
    // Reading made here makes the label recompose whenever a code is stored or cleared.
    ButtonText(if (made.value != null) "Make another code" else "Make a one-time code")
  }
}
