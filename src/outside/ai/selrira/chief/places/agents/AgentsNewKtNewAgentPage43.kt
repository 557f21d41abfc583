/*
 * Draws the build button's label from the busy state, so the text switches between its building
 * and idle forms whenever that state changes.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class `AgentsNewKtNewAgentPage43`(private val `$busy$delegate`: MutableState<Boolean>) {
  @Composable
  public operator fun RowScope.invoke() {
    ButtonText(if (`$busy$delegate`.value) "Building\u2026" else "Build with Chief")
  }
}
