/*
 * Exposes one public row-scoped composable lambda, created once, that renders "Undo" via
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

public object ComposableSingletonsProjectsPagesKt26 {
  /**
   * JvmField publishes this as a plain static field to Java, skipping a getter.
   */
  @JvmField
  public val undoLabel: @Composable RowScope.() -> Unit = { ButtonText("Undo") }
}
