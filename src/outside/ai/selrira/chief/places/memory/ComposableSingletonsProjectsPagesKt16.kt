/*
 * Stores one composable lambda, created once, that draws the "Withdraw" label with ButtonText in a
 * row scope.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt16 {
  val withdrawLabel: @Composable RowScope.() -> Unit = { ButtonText("Withdraw") }
}
