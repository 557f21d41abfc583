/*
 * Exposes one public row-scoped composable lambda rendering "Merge into" plus an ellipsis
 * character via ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

public object ComposableSingletonsProjectsPagesKt24 {
  /**
   * JvmField makes Java see this as a plain static field, with no getter.
   */
  @JvmField
  public val mergeIntoLabel: @Composable RowScope.() -> Unit = { ButtonText("Merge into\u2026") }
}
