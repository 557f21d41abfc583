/*
 * Holds one shared row-scoped composable lambda that renders the "Share with a space" text via
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt18 {
  val shareWithSpaceLabel: @Composable RowScope.() -> Unit = { ButtonText("Share with a space") }
}
