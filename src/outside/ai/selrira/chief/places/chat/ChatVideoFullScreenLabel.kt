/*
 * Label for the video's full-screen toggle. It reads "Close" in white while full screen and "Full
 * screen" otherwise.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ChatVideoFullScreenLabel(private val fullScreen: Boolean) {
    @Composable
    fun RowScope.Label() {
        Text(if (fullScreen) "Close" else "Full screen", color = Color.White)
    }
}
