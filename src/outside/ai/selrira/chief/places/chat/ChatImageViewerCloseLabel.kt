package ai.selrira.chief.places.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Label of the full-screen image viewer's close button. */
@Composable
private fun RowScope.ChatImageViewerCloseLabel() {
    // White is a fixed colour, so it ignores the app theme.
    Text("Close", color = Color.White)
}
