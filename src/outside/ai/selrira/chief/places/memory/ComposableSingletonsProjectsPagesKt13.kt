/*
 * Holds one composable lambda, built once, that shows "Save" through ButtonText inside a
 * row-scoped slot.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt13 {
  val saveLabel: @Composable RowScope.() -> Unit = { ButtonText("Save") }
}
