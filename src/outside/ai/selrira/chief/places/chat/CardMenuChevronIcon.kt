package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.runtime.Composable

internal class CardMenuChevronIcon(private val colors: Palette) {
  @Composable
  operator fun invoke() {
    // Uses the muted colour and small icon size, so it reads quieter than the labels.
    ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall)
  }
}
