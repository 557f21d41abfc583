package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** A chat bubble marking a channel row — accent-tinted when it's the chosen one. */
class SpaceSheetChatIcon(
    private val chosen: Boolean,
    private val colors: Palette,
) {

    @Composable
    operator fun invoke() {
        // Only the chosen channel takes the accent tint; every other channel row stays secondary.
        ChiefIconView(
            ChiefIcon.CHAT,
            tint = if (chosen) colors.accentText else colors.textSecondary,
            size = 18.dp,
        )
    }
}
