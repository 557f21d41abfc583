/*
 * Renders the 24-hour pause option's text in the accent colour; the RowScope receiver means only
 * Row content can call it.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.PauseFor24HoursLabel(colors: Palette) {
    Text("For 24 hours", color = colors.accentText)
}
