/*
 * Shares a PDF's bytes with a bound ChatPdfPreviewService and asks it to render pages one at a
 * time. open copies the bytes into a descriptor, binds the service and waits for its binder before
 * it builds the document. page sends each request with a duplicate of that descriptor and waits
 * for the reply through a main-thread Messenger. The turn mutex keeps one request in flight, held
 * in pending so that lose can end the wait when the service goes away. close releases the
 * descriptor under lock, marks the document lost and unbinds.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/* A pdf whose pages are rendered one at a time by the bound preview service. */
class ChatPdfDocument private constructor(
    private val app: Context,
    source: ParcelFileDescriptor?,
    private val connection: ServiceConnection,
    private val binder: IBinder,
) {
    /**
     * Guards source, so page never duplicates a descriptor while close is closing it.
     */
    private val lock = Any()
    /**
     * Serializes page calls, so pending refers to at most the one outstanding request.
     */
    private val turn = Mutex()
    private var source = source

    private var closed = false
    /**
     * Set by disconnection, binding death or close; after that every page call returns null
     * without contacting the service.
     */
    @Volatile private var lost = false
    /**
     * Last positive count reported by the service; stays 0 until a reply carries one.
     */
    @Volatile var pages = 0
        private set
    @Volatile private var pending: CompletableDeferred<Pair<Bitmap?, Int>>? = null

    init { checkInvariant()
    }

    /* Renders one page, or returns null when the document cannot produce it. */
    suspend fun page(index: Int, width: Int): Bitmap? {
        // A width of 2048 passes; 0 or 2049 fails the precondition.
        pre(index >= 0 && width in 1..2048) { "a page of the document at a bounded width" }
        return turn.withLock {
            if (lost) return@withLock null
            val reply = CompletableDeferred<Pair<Bitmap?, Int>>()
            // Published so that lose can end this wait early with a null image.
            pending = reply
            val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
                try {
                    val rendered = bitmap(message.data)
                    // complete fails when the request already timed out, was lost or finished, so
                    // a late bitmap is recycled here.
                    if (!reply.complete(rendered to message.data.getInt("pages")) && rendered != null) rendered.recycle()
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                }
                true
            })
            try {
                // Covers both sending and awaiting, so a service that never answers yields null
                // after 15 seconds.
                withTimeoutOrNull(PAGE_TIMEOUT_MS) {
                    val sent = withContext(Dispatchers.IO) {
                        synchronized(lock) {
                            // After close, source is null, nothing is sent and sent is false;
                            // otherwise use closes the duplicate once send returns, and the
                            // original stays open.
                            source?.let { ParcelFileDescriptor.dup(it.fileDescriptor) }
                        }?.use { descriptor ->
                            // arg1 carries the width, arg2 the page index
                            Messenger(binder).send(Message.obtain(null, 2, width, index).apply {
                                replyTo = replies
                                data = Bundle().apply { putParcelable("source", descriptor) }
                            })
                        } != null
                    }
                    if (!sent) return@withTimeoutOrNull null
                    val (image, count) = reply.await()
                    // A count of 0, as lose sends, leaves the previous page count unchanged.
                    if (count > 0) pages = count
                    checkInvariant(); image
                }
            } catch (_: IOException) { null } catch (_: RemoteException) { null }
            finally { pending = null; reply.cancel() }
        }
    }

    fun checkInvariant() {
        invariant(pages >= 0) { "a page count is not negative" }
        invariant(!closed || source == null) { "a closed document holds no descriptor" }
    }

    fun lose() {
        lost = true
        // pending is null between requests, so this affects only a page call that is already
        // waiting.
        pending?.complete(null to 0)
    }

    fun close() {
        synchronized(lock) {
            // A second call returns from close here, so the descriptor is closed and the service
            // unbound only once.
            if (closed) return
            closed = true
            try { source?.close() } catch (_: IOException) {}
            source = null
        }
        // lose ends any request still waiting for a reply before the binding is dropped.
        lose(); app.unbindService(connection); checkInvariant()
    }

    companion object {
        suspend fun open(context: Context, bytes: ByteArray): ChatPdfDocument? {
            if (!ChatPdfPreview.isPdf(bytes)) return null
            val app = context.applicationContext
            var document: ChatPdfDocument? = null
            // The first callback to complete it decides the result; later completions are ignored.
            val service = CompletableDeferred<IBinder?>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    // Throwables that Boundary.contains accepts are swallowed; others are
                    // rethrown.
                    try { service.complete(binder) } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
                }
                override fun onNullBinding(name: ComponentName) {
                    try { service.complete(null) } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
                }
                override fun onServiceDisconnected(name: ComponentName) {
                    // While open is still waiting, document is null and there is nothing to mark
                    // lost.
                    try { document?.lose() } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
                }
                override fun onBindingDied(name: ComponentName) {
                    // Completing with null ends a bind wait that is still pending and marks an
                    // already built document lost.
                    try { service.complete(null); document?.lose() } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
                }
            }
            var shared: ParcelFileDescriptor? = null; var bound = false
            return try {
                // The descriptor from unlinkedCopy is duplicated later for every page request.
                shared = withContext(Dispatchers.IO) { ChatPdfPreview.unlinkedCopy(app, bytes) }
                bound = withContext(Dispatchers.Main.immediate) {
                    app.bindService(Intent(app, ChatPdfPreviewService::class.java), connection, Context.BIND_AUTO_CREATE)
                }
                val remote = if (bound) {
                    // Gives null after 8 seconds, or sooner on a null binding or a dead binding.
                    withTimeoutOrNull(BIND_TIMEOUT_MS) { service.await() }
                } else null
                if (remote != null) document = ChatPdfDocument(app, shared, connection, remote)
                document
            } catch (_: IOException) { null } catch (_: SecurityException) { null }
            finally {
                // A timeout, null binding, IOException or SecurityException leaves document null,
                // so the descriptor and the binding are released here instead of by close.
                if (document == null) {
                    try { shared?.close() } catch (_: IOException) {}
                    if (bound) app.unbindService(connection)
                }
            }
        }

        private const val BIND_TIMEOUT_MS = 8_000L
        private const val PAGE_TIMEOUT_MS = 15_000L
    }
}
