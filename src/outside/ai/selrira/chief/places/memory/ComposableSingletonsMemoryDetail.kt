/*
 * Holds five fixed button-content lambdas, each drawing one ButtonText label inside a RowScope; as
 * object vals, each is created once and reused.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MemoryDetailKt` {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    ButtonText("Forget it")
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
    ButtonText("Cancel")
  }

  /**
   * The ellipsis character is part of the label string itself.
   */
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    ButtonText("Forget this…")
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = {
    ButtonText("Save the correction")
  }

  internal val lambda_5: @Composable RowScope.() -> Unit = {
    ButtonText("Show the originals behind this")
  }
}
