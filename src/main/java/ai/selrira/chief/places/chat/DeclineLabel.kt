package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
private fun DeclineLabel(colors: Palette) {
    // Fixed text that takes no invitation, so it reads the same everywhere.
    ChiefText("Decline", type = ChiefType.ui, color = colors.text)
}
