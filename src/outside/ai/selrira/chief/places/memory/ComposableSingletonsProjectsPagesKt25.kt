/*
 * Keeps one shared row-scoped composable lambda, built once, that renders "Open" through
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt25 {
  val openLabel: @Composable RowScope.() -> Unit = { ButtonText("Open") }
}
