package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.RemoteException

import java.io.IOException

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Renders PDF previews for the chat. Each request carries a descriptor for the document; the reply
 * carries the rendered page and the document's page count. Requests are handled in order on one
 * background thread.
 */
class ChatPdfPreviewService : Service() {
    val thread = HandlerThread("chat-pdf")

    override fun onBind(intent: Intent): IBinder {
        // A HandlerThread can be started only once, so later binds reuse the thread that is
        // already running.
        if (!thread.isAlive) thread.start()
        return Messenger(
            Handler(thread.looper) { message ->
                try {
                    val pfd = descriptor(message.data)
                    val reply = message.replyTo
                    val grid = message.what == 2
                    // A missing descriptor, or a what other than 1 or 2 (which sends width 0 and
                    // so fails the width check), still gets a reply: no page and a count of 0.
                    val (page, pages) = if (pfd != null) {
                        render(
                            pfd,
                            width = message.arg1.takeIf { message.what == 1 || grid } ?: 0,
                            index = message.arg2,
                            grid = grid
                        )
                    } else null to 0
                    // A null page is still a reply: it tells the chat side there are no pixels.
                    if (reply != null) {
                        try {
                            reply.send(
                                Message.obtain(null, 1).apply {
                                    data = Bundle().apply {
                                        putParcelable("page", page)
                                        putInt("pages", pages)
                                    }
                                }
                            )
                        } catch (e: RemoteException) {
                            // The caller is gone; there is no one left to answer.
                        }
                    }
                    // The bitmap is recycled after the send, whether or not there was anyone to
                    // reply to.
                    page?.recycle()
                } catch (e: Throwable) {
                    // Only throwables that Boundary.contains accepts are dropped, so the thread
                    // keeps serving later requests; anything else is rethrown.
                    if (!Boundary.contains(e)) throw e
                }
                // True marks the message as handled.
                true
            }
        ).binder
    }

    override fun onDestroy() {
        // Requests already due in the queue are still handled before the looper stops; later ones
        // are dropped.
        thread.quitSafely()
        super.onDestroy()
    }

    /** Returns (pixels, total page count). The count is reported even when the page itself isn't
     *  drawn. With `grid` the page width is scaled to [width] (up to 2048px); otherwise the page's
     *  long side is scaled to [width] (up to 1200px). */
    fun render(descriptor: ParcelFileDescriptor, width: Int, index: Int, grid: Boolean): Pair<Bitmap?, Int> {
        // The caller's descriptor is closed on every path, early returns included.
        return descriptor.use { source ->
            val ceiling = if (grid) 2048 else 1200
            if (width !in 1..ceiling || index < 0) return null to 0
            val size = source.statSize
            // Only files from 5 bytes to 25 MiB (26,214,400 = 25 × 1024 × 1024) are opened.
            if (size !in 5L..26_214_400L) return null to 0

            // PdfRenderer closes the descriptor it is given, so it renders from a duplicate.
            try {
                val copy = ParcelFileDescriptor.dup(source.fileDescriptor)
                val renderer = try {
                    PdfRenderer(copy)
                } catch (e: Throwable) {
                    // Until the renderer has opened, the duplicate is still ours to close.
                    copy.close()
                    // Rethrown so the catches below turn it into (null, 0).
                    throw e
                }
                // The renderer and the page are closed even when the lambdas return early.
                renderer.use { pdf ->
                    val pages = pdf.pageCount
                    // An index past the end still reports the real page count.
                    if (pages <= 0 || index >= pages) return null to pages.coerceAtLeast(0)
                    pdf.openPage(index).use { page ->
                        // A page with no size or an absurd long side is counted but not drawn.
                        if (page.width <= 0 || page.height <= 0 || max(page.width, page.height) > 144_000) {
                            return null to pages
                        }
                        // Two caps: the pixel area is bounded here, the bitmap width when it is sized.
                        var scale = width.toFloat() / (if (grid) page.width else max(page.width, page.height)).toFloat()
                        val area = page.width.toDouble() * page.height * scale * scale
                        // Both sides shrink by the square root, so the area lands on the cap.
                        // Example: grid, width 2048, page 100×1000 gives scale 20.48 and area ≈
                        // 41.9M. The scale drops by ≈ 0.376 to about 7.70, giving roughly
                        // 770×7700.
                        if (area > 5_931_008) scale *= sqrt(5_931_008 / area).toFloat()
                        val w = (page.width * scale).roundToInt().coerceIn(1, 2048)
                        val h = (page.height * scale).roundToInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE) // pages with no fill render transparent
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap to pages
                    }
                }
            } catch (e: IOException) {
                // Any failure to open or draw gives the same answer as rejected input: no page and
                // a count of 0.
                null to 0
            } catch (e: SecurityException) {
                null to 0
            } catch (e: IllegalArgumentException) {
                null to 0
            } catch (e: IllegalStateException) {
                null to 0
            }
        }
    }
}
