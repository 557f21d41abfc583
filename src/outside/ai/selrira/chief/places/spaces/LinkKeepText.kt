package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that keeps the share link.
@Composable
internal fun RowScope.LinkKeepText(colors: Palette) {
    // It uses the secondary color, unlike the danger color on "Stop link".
    Text("Keep it", color = colors.textSecondary)
}
