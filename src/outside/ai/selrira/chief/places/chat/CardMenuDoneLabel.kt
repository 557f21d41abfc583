package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

internal class CardMenuDoneLabel(private val colors: Palette) {
  // The overflow menu's item label.
  @Composable
  operator fun invoke() {
    // Literal text, not a resource, so it stays the same in every locale.
    ChiefText("Done", ChiefType.ui, colors.text)
  }
}
