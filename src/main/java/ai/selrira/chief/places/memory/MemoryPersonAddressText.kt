/*
 * Renders a fixed address string in the mono type style, tinted with the palette's secondary text
 * color.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

class MemoryPersonAddressText(
  private val address: String,
  private val colors: Palette,
) {

  @Composable
  operator fun invoke() {
    ChiefText(address, ChiefType.mono, colors.textSecondary)
  }
}
