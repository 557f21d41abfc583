package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

internal class CardMenuSnoozeLabel(private val colors: Palette) {
  // The overflow menu's item label.
  @Composable
  operator fun invoke() {
    // Drawn in the palette's text colour so it matches the other menu items.
    ChiefText("Snooze", ChiefType.ui, colors.text)
  }
}
