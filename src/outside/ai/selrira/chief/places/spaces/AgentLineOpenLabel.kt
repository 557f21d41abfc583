/*
 * Shows the fixed word "Open" as a label, in the ui type style and the palette's text color.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/**
 * As a composable function type, an instance can go wherever a label lambda is expected.
 */
internal class AgentLineOpenLabel(
  private val colors: Palette,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    ChiefText("Open", ChiefType.ui, colors.text)
  }
}
