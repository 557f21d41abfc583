package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// MARK: - PAUSE-ALL DIALOG OPTION LABELS
// The text of the pause-all dialog's indefinite-pause button.

@Composable
private fun RowScope.PauseUntilResumeLabel(colors: Palette) {
    // Same accent colour as the 24-hour and week labels, so the options read alike.
    Text("Until I resume them", color = colors.accentText)
}
