/*
 * Holds seven fixed button-content lambdas, each drawing one ButtonText label inside a RowScope;
 * as object vals, each is built once and reused.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AboutYouPageKt` {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    ButtonText("Got it")
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
    ButtonText("Put it back")
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = {
    ButtonText("Cancel")
  }

  /**
   * Same label as lambda_2 but a separate instance, so editing one label leaves the other
   * unchanged.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit = {
    ButtonText("Put it back")
  }

  internal val lambda_5: @Composable RowScope.() -> Unit = {
    ButtonText("Add something Chief should know about you")
  }

  internal val lambda_6: @Composable RowScope.() -> Unit = {
    ButtonText("Add")
  }

  /**
   * Repeats lambda_3's label as its own instance.
   */
  internal val lambda_7: @Composable RowScope.() -> Unit = {
    ButtonText("Cancel")
  }
}
