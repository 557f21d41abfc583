/*
 * Holds one composable RowScope lambda, created once with its object, that calls ButtonText with
 * the fixed label "All examples".
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object CapTemplateLambda1 {
  val lambda: @Composable RowScope.() -> Unit = {
          ButtonText(
          text = "All examples"
        )
      }
}
