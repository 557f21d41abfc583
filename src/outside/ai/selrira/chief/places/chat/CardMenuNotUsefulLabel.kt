package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

internal class CardMenuNotUsefulLabel(private val colors: Palette) {
  // The overflow menu's item label.
  @Composable
  operator fun invoke() {
    // Hard-coded text; changing the wording means editing this literal, not a resource.
    ChiefText("Not useful", ChiefType.ui, colors.text)
  }
}
