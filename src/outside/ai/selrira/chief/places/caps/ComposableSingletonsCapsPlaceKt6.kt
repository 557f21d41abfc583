/*
 * Holds the content of a button that shows only the label "Unpublish".
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCapsPlaceKt6 {
  val lambda_6: @Composable RowScope.() -> Unit = {
    ButtonText("Unpublish")
  }
}
