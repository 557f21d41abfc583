/*
 * Keeps a single shared row-scoped composable lambda whose only work is rendering "Save
 * correction" via ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt14 {
  val saveCorrectionLabel: @Composable RowScope.() -> Unit = { ButtonText("Save correction") }
}
