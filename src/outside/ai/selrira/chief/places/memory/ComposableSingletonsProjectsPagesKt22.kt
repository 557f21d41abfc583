/*
 * Keeps a single row-scoped composable lambda, created once, that renders "Set aside" through
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt22 {
  val setAsideLabel: @Composable RowScope.() -> Unit = { ButtonText("Set aside") }
}
