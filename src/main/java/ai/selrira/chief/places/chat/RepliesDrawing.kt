package ai.selrira.chief.places.chat

import androidx.compose.ui.unit.dp

/**
 * Fixed sizes used when drawing reply lines and swipes.
 */
object RepliesDrawing {
    val LINE_FACE = 18.dp
    /**
     * LINE is twice LINE_FACE (36 = 2 × 18).
     */
    val LINE = 36.dp
    val SWIPE = 64.dp
    /**
     * SWIPE_MOST is 1.5 × SWIPE (96 = 64 × 1.5).
     */
    val SWIPE_MOST = 96.dp
    val EDGE = 32.dp
}
