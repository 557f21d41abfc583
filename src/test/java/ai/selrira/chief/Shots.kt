/*
 * Reads every window's root view from WindowManagerGlobal's private view list and paints them, in
 * that list's order, onto one bitmap sized to the first. Windows that ask for a dim darken what
 * lies beneath them, and write saves the bitmap as a PNG.
 */
package ai.selrira.chief

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import java.io.File

/** Screenshot of every window (activity + popups/dialogs), drawn with View.draw on a Bitmap
 *  (needs @GraphicsMode(NATIVE)). */
object Shots {
    @Suppress("UNCHECKED_CAST")
    fun rootViews(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val inst = wmg.getMethod("getInstance").invoke(null)
        val f = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        // Only attached, laid-out windows are kept, so a popup that is closing or not yet measured
        // is skipped; ChiefAtHand.back sends BACK to the last one.
        return (f.get(inst) as List<View>).filter { it.isAttachedToWindow && it.width > 0 && it.height > 0 }
    }

    fun capture(): Bitmap {
        val views = rootViews()
        val base = views.first()
        // The first root sets the canvas size, so any part of a window outside it is clipped.
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        for (v in views) {
            val loc = IntArray(2).also { v.getLocationOnScreen(it) }
            val lp = v.layoutParams as? WindowManager.LayoutParams
            if (lp != null && (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                // Darkens everything drawn so far; for example, a dimAmount of 0.6 gives alpha
                // 153.
                c.drawColor(android.graphics.Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            // The save/restore pair keeps each window's offset from carrying over to the next
            // window.
            c.save(); c.translate(loc[0].toFloat(), loc[1].toFloat()); v.draw(c); c.restore()
        }
        return bmp
    }

    fun write(path: String): String {
        val bmp = capture()
        val f = File(path).apply { absoluteFile.parentFile?.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "${f.absolutePath} ${bmp.width}x${bmp.height}"
    }
}
