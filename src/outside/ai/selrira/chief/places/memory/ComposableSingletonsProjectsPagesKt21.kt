/*
 * Provides one shared row-scoped composable lambda whose only job is rendering "Add" with
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt21 {
  val addLabel: @Composable RowScope.() -> Unit = { ButtonText("Add") }
}
