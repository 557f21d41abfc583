package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Drawing

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The thread pane's widths and the layout that width produces, as pure
 * functions.
 */
object ThreadPaneSizes {
    /// What the pane opens at.
    val DEFAULT = 400.dp

    /// The pane's least width.
    val LEAST = 320.dp

    /// The pane's greatest width.
    val MOST = 720.dp

    /// The least the chat keeps beside the pane.
    private val MAIN_LEAST = 480.dp

    /// Below this is too narrow to divide.
    val SCREEN_BELOW = 640.dp

    /// The drag handle's own width.
    val HANDLE = 12.dp

    /**
     * The layout a screen of [width] puts a pane of [pane] into.
     */
    fun layout(width: Dp, pane: Dp): ThreadLayout {
        Drawing.pre(pane <= MOST && pane >= LEAST) { "a pane's width" }
        return if (width < SCREEN_BELOW) {
            ThreadLayout.SCREEN
        } else {
            // Beside only when the chat keeps at least 480dp. For example, a 900dp screen with a
            // 400dp pane leaves 500dp, so beside; 800dp leaves 400dp, so over.
            if (width - pane >= MAIN_LEAST) ThreadLayout.BESIDE else ThreadLayout.OVER
        }
    }

    /**
     * Half the screen, capped at MOST and raised to LEAST: 900dp gives 450dp, 500dp gives 320dp.
     */
    fun most(width: Dp): Dp = Drawing.ensures(
        minOf(width / 2, MOST).coerceAtLeast(LEAST),
        LEAST..MOST,
    ) { "a width in range" }

    /**
     * A saved 700dp on a 900dp screen comes back as 450dp.
     */
    fun clamp(saved: Dp, available: Dp): Dp {
        val most = most(available)
        return Drawing.ensures(saved.coerceIn(LEAST, most), LEAST..most) { "a width in range" }
    }
}
