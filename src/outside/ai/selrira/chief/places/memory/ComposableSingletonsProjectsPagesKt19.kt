/*
 * Keeps one row-scoped composable lambda, created with the object and reused, that renders "Add"
 * through ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt19 {
  val addLabel: @Composable RowScope.() -> Unit = { ButtonText("Add") }
}
