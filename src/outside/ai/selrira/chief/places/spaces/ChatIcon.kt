package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The chat icon in the space sheet, tinted in the secondary text color.
 */
internal class ChatIcon(val colors: Palette) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Fixed 18dp size and secondary tint, regardless of the surrounding text size or content
        // color.
        ChiefIconView(ChiefIcon.CHAT, tint = colors.textSecondary, size = 18.dp)
    }
}
