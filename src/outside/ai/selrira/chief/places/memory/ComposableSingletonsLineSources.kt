/*
 * Holds one shared button-content lambda that draws the fixed label "Done" as a ButtonText in a
 * RowScope.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$LineSourcesKt` {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    ButtonText("Done")
  }
}
