/*
 * Holds one shared composable lambda, with no row receiver, that just draws ManageChevron.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ManageChevron
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsPagesKt23 {
  val manageChevron: @Composable () -> Unit = { ManageChevron() }
}
