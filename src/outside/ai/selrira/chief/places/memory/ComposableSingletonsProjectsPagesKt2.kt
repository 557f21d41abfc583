/*
 * Holds a single reused row-scoped composable lambda that renders "Add as a project" through
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt2 {
  val addAsProjectLabel: @Composable RowScope.() -> Unit = { ButtonText("Add as a project") }
}
