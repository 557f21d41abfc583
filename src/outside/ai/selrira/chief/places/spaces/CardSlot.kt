/*
 * Adapts a no-argument composable so it can be called with a Unit argument.
 */
package ai.selrira.chief.places.spaces

import androidx.compose.runtime.Composable

// Renders the empty slot content.
internal class CardSlot(private val child: @Composable () -> Unit) {
  @Suppress("UNUSED_PARAMETER")
  @Composable operator fun invoke(it: Unit) { child() }
}
