package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
private fun FullAddressLabel(full: String, colors: Palette) {
    // Passes three lines so a long address can wrap, in the small secondary style.
    ChiefText(full, type = ChiefType.small, color = colors.textSecondary, maxLines = 3)
}
