package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

internal class CardMenuDismissLabel(private val colors: Palette) {
  // The overflow menu's dismiss label — same tone as the other actions, never flagged as
  // destructive.
  @Composable
  operator fun invoke() {
    // Keep colors.text here; a warning colour would contradict the never-destructive rule above.
    ChiefText("Dismiss", ChiefType.ui, colors.text)
  }
}
