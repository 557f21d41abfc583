/*
 * Keeps the reader's thread pane width as a dp float in private shared preferences. Any width that
 * read cannot use becomes the default.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre

import android.content.Context

import androidx.compose.ui.unit.Dp

/** The width the reader chose, kept across sessions. */
object ThreadPaneWidth {
    private const val KEY = "width-dp"

    fun read(context: Context): Dp {
        val width = try {
            context.getSharedPreferences("chief-thread-pane", Context.MODE_PRIVATE)
                .getFloat(KEY, ThreadPaneSizes.DEFAULT.value)
        } catch (_: ClassCastException) {
            // A value of another type under the key throws here, so the default is used instead.
            ThreadPaneSizes.DEFAULT.value
        }
        // A stored 900 is above the 720 greatest, so it comes back as the 400 default.
        return if (width.isFinite() && Dp(width) in ThreadPaneSizes.LEAST..ThreadPaneSizes.MOST) {
            Dp(width)
        } else {
            ThreadPaneSizes.DEFAULT
        }
    }

    fun keep(context: Context, width: Dp) {
        // Refusing widths outside the range keeps stored values inside the range that read
        // accepts.
        pre(width in ThreadPaneSizes.LEAST..ThreadPaneSizes.MOST) { "a pane's width" }
        context.getSharedPreferences("chief-thread-pane", Context.MODE_PRIVATE).edit()
            .putFloat(KEY, width.value)
            .apply()
    }
}
