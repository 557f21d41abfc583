package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/**
 * Shows caller-supplied words rather than a fixed string, in the palette's text colour.
 */
internal class CardMenuWordsLabel(private val words: String, private val colors: Palette) {
  // The overflow menu's item label.
  @Composable
  operator fun invoke() {
    ChiefText(words, ChiefType.ui, colors.text)
  }
}
