/*
 * Holds shared composable lambdas: a row glyph showing the memory icon, a wrapper that renders its
 * content unchanged, and a Save button label.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object AgentSettingsSingletons {
  val lambda6: @Composable () -> Unit = { RowGlyph(ChiefIcon.MEMORY) }

  // Renders the supplied content unchanged.
  val lambda7: @Composable (@Composable () -> Unit) -> Unit = { it() }

  /**
   * The RowScope receiver means this can only be passed to a row-shaped content slot.
   */
  val lambda8: @Composable RowScope.() -> Unit = { ButtonText("Save") }
}
