/*
 * Keeps one reusable row-scoped composable lambda that renders the "Cancel" label through
 * ButtonText.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt15 {
  val cancelLabel: @Composable RowScope.() -> Unit = { ButtonText("Cancel") }
}
