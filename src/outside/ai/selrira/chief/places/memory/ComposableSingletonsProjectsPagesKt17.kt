/*
 * Provides a single row-scoped composable lambda, allocated once, that renders "Correct" through
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt17 {
  val correctLabel: @Composable RowScope.() -> Unit = { ButtonText("Correct") }
}
