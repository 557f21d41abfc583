/*
 * Renders a preview bitmap of a PDF by binding to ChatPdfPreviewService and exchanging Messenger
 * messages with it. local checks a file on disk against its declared size and the %PDF- header,
 * while retained checks bytes in memory and hands over an unlinked scratch copy. Both go through
 * descriptor, which binds, opens the source off the main thread, sends it with maxSide and waits
 * for the reply bitmap. The shared pdfSlot mutex keeps one render in flight, and the whole
 * exchange is capped at PREVIEW_TIMEOUT_MS before the service is unbound.
 */
package ai.selrira.chief.places.chat

import android.graphics.Bitmap
import android.os.Bundle
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.sync.Mutex
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Held across bind, send, await and unbind, so concurrent callers queue rather than overlap.
 */
val pdfSlot = Mutex()

/**
 * Uses the same "source" key that descriptor stores the outgoing file descriptor under.
 */
fun descriptor(bundle: Bundle): ParcelFileDescriptor? = bundle.getParcelable("source")

fun bitmap(bundle: Bundle): Bitmap? = bundle.getParcelable("page")

internal object ChatPdfPreview {
    suspend fun local(
        context: Context,
        file: File,
        declaredSize: Int,
        maxSide: Int,
    ): Bitmap? = descriptor(context, maxSide) {
        // Accepts 5 to 26,214,400 bytes whose on-disk length equals declaredSize, so a 999-byte
        // file declared as 1000 yields null.
        if (
            file.length() == declaredSize.toLong() &&
            declaredSize >= 5 &&
            declaredSize < 26_214_401
        ) {
            val header = ByteArray(5)
            // A short read, or -1 from an empty file, fails the header check below.
            val read = file.inputStream().buffered().use { it.read(header) }
            if (read == 5 && header.contentEquals("%PDF-".encodeToByteArray())) {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            } else null
        } else null
    }

    suspend fun retained(context: Context, bytes: ByteArray, maxSide: Int): Bitmap? =
        descriptor(context, maxSide) {
            if (isPdf(bytes)) unlinkedCopy(context, bytes) else null
        }

    private suspend fun descriptor(
        context: Context,
        maxSide: Int,
        open: () -> ParcelFileDescriptor?,
    ): Bitmap? {
        // maxSide travels to the service as the message's arg1.
        pre(maxSide in 1..1200) { "a bounded first page" }
        // One preview render at a time.
        return pdfSlot.withLock {
            val answer = CompletableDeferred<Bitmap?>()
            val reply = Messenger(Handler(Looper.getMainLooper()) { message ->
                try {
                    val bitmap = bitmap(message.data)
                    // A reply that arrives after answer is done or cancelled has its bitmap
                    // recycled here.
                    if (!answer.complete(bitmap)) bitmap?.recycle()
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                }
                true
            })
            val bound = CompletableDeferred<IBinder?>()
            // Only a successful bindService is undone in finally.
            var connected = false
            val application = context.applicationContext
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    try {
                        bound.complete(binder)
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                    }
                }

                override fun onNullBinding(name: ComponentName) {
                    try {
                        bound.complete(null)
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                    }
                }

                override fun onBindingDied(name: ComponentName) {
                    try {
                        bound.complete(null)
                        // Completing answer as well ends a pending render wait instead of running
                        // into the timeout.
                        answer.complete(null)
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    try {
                        answer.complete(null)
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                    }
                }
            }
            try {
                // Binding, sending and awaiting the reply share one 8-second budget, and expiry
                // gives null.
                withTimeoutOrNull(PREVIEW_TIMEOUT_MS) {
                    withContext(Dispatchers.Main.immediate) {
                        connected = application.bindService(
                            Intent(application, ChatPdfPreviewService::class.java),
                            connection,
                            Context.BIND_AUTO_CREATE,
                        )
                    }
                    if (!connected) return@withTimeoutOrNull null
                    val service = bound.await() ?: return@withTimeoutOrNull null
                    // The service is already bound when open runs, so a rejected source still
                    // binds and then returns null; use closes the local descriptor once it is
                    // sent.
                    val sent = withContext(Dispatchers.IO) {
                        open()?.use { source ->
                            Messenger(service).send(Message.obtain(null, 1, maxSide, 0).apply {
                                replyTo = reply
                                data = Bundle().apply { putParcelable("source", source) }
                            })
                        } != null
                    }
                    if (!sent) null else answer.await()
                }
            } catch (_: IOException) {
                null
            } catch (_: RemoteException) {
                null
            } catch (_: SecurityException) {
                null
            } finally {
                // Cancelling makes a late reply's complete fail, so its bitmap is recycled.
                answer.cancel()
                if (connected) application.unbindService(connection)
            }
        }
    }

    // The && keeps copyOfRange away from arrays shorter than five bytes.
    fun isPdf(bytes: ByteArray): Boolean =
        bytes.size in 5 until 26_214_401 &&
            bytes.copyOfRange(0, 5).contentEquals("%PDF-".encodeToByteArray())

    // The returned descriptor stays readable after its scratch file is unlinked.
    fun unlinkedCopy(context: Context, bytes: ByteArray): ParcelFileDescriptor {
        pre(isPdf(bytes)) { "a bounded PDF original" }
        val path = File.createTempFile("chat-pdf-", null, context.cacheDir)
        try {
            path.writeBytes(bytes)
            val input = ParcelFileDescriptor.open(path, ParcelFileDescriptor.MODE_READ_ONLY)
            // An unlink failure throws IOException, which descriptor turns into null.
            if (!path.delete()) {
                input.close()
                throw IOException("Could not unlink PDF scratch")
            }
            return input
        } finally {
            // Cleans up when writeBytes or open throws; a failed delete is only logged.
            if (path.exists() && !path.delete()) Log.w("ChiefChat", "Could not release PDF scratch")
        }
    }

    private const val PREVIEW_TIMEOUT_MS: Long = 8_000
}
