package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
private fun OpenLabel(colors: Palette) {
    // Fixed text, the same for every item it labels.
    ChiefText("Open", type = ChiefType.ui, color = colors.text)
}
