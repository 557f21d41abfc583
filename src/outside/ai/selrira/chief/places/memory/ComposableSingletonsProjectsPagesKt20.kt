/*
 * Stores one row-scoped composable lambda, built once and shared, that renders "Cancel" via
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt20 {
  val cancelLabel: @Composable RowScope.() -> Unit = { ButtonText("Cancel") }
}
