/*
 * Runs draft commands inside a hidden WebView that executes a bundled script whose SHA-256 digest
 * is checked before use, and returns the script's JSON replies. call moves to the main thread,
 * takes the mutex, builds the interpreter through create if none exists, and sends the command
 * through evaluate. evaluate parks the caller on a continuation stored in pending until the script
 * callback resumes it. rendererGone and close share that pending slot: they drop or destroy the
 * WebView and fail any parked command with an UNAVAILABLE error. checkInvariant is rechecked after
 * each of those state changes.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.failed
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import java.security.MessageDigest

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.readText
import kotlin.io.use

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/// Owner of the hidden draft interpreter.
///
/// The UI thread owns every WebView side effect. The mutex permits one draft command at a time so
/// each `evaluateJavascript` callback corresponds to the command currently suspended on it.
///
/// The interpreter is created only when a draft command is actually issued. A renderer crash fails
/// the suspended command and discards the interpreter.
internal class ConversationDraftEngine(@JvmField val context: Context) {
    /**
     * Held across the suspension in evaluate, so at most one continuation occupies pending at any
     * moment.
     */
    @JvmField
    val mutex = Mutex()

    /**
     * Null before the first command, after a crash of the current view, and after close; call
     * rebuilds it when null unless closed.
     */
    @JvmField
    var web: WebView? = null
    /**
     * Cleared by the script callback, by cancellation, or by failPending, whichever comes first.
     */
    @JvmField
    var pending: CancellableContinuation<String>? = null
    /**
     * Nothing here resets it to false, so after close every call fails its precondition.
     */
    @JvmField
    var closed = false

    init {
        checkInvariant()
    }

    /**
     * The immediate main dispatcher skips a redispatch when the caller is already on the UI
     * thread.
     */
    suspend fun call(input: JsonObject): JsonElement = withContext(Dispatchers.Main.immediate) {
        // Checked before locking; a missing or non-string op gives null, which is not in the set.
        pre(input["op"].string in setOf("create", "open", "edit", "merge", "freeze", "recover", "rest")) {
            "a supported draft operation"
        }
        mutex.withLock {
            pre(!closed) { "a live draft interpreter" }
            // The first command pays for create; later commands reuse the stored view until a
            // crash clears it.
            val engine = web ?: create().also { web = it }
            val operation = "ChiefDraft.call(${ChiefJson.element(input.toString())})"
            val result = evaluate(engine, operation)
            // The script result arrives as a JSON string that itself holds the JSON reply.
            val encoded = ChiefJson.parse(result, "draft engine result").string
                ?: failed(IllegalStateException("Portable draft engine did not return JSON"))
            val decoded = ChiefJson.parse(encoded, "draft engine result")
            // Only this error code becomes an input error; any other reply lacking the fields
            // checked below fails as an invalid state.
            if (decoded["error"]["code"].string == "invalid_draft") {
                throw ChiefError(
                    ChiefError.Code.INVALID_INPUT,
                    "This saved draft needs recovery. Its original text has been kept.",
                )
            }
            // Each of the three fields must be present as a JSON string, not merely non-null JSON.
            if (
                decoded["state"]["generation"].string == null ||
                decoded["state"]["update"].string == null ||
                decoded["view"]["text"].string == null
            ) {
                failed(IllegalStateException("Portable draft engine returned an invalid state"))
            }
            post(decoded["state"]["codec"].string ==
                "chief-draft-yjs/v1") {
                "native and browser drafts use the same codec"
            }
            checkInvariant()
            decoded
        }
    }

    fun close() {
        pre(Looper.myLooper() == Looper.getMainLooper()) { "WebView lifecycle is on the UI thread" }
        web?.destroy()
        web = null
        closed = true
        // A command still awaiting its script result is failed, so it releases the mutex and a
        // WebView still starting in create is destroyed there instead of being stored.
        failPending("The draft engine was closed.")
        checkInvariant()
    }

    @SuppressLint("SetJavaScriptEnabled")
    suspend fun create(): WebView {
        pre(Looper.myLooper() == Looper.getMainLooper() && !closed) { "create one live UI-thread interpreter" }
        val bytes = context.assets.open("chief-draft.js").use { it.readBytes() }
        // The text before the first space is taken as the expected hex digest.
        val expected = context.assets.open("chief-draft.sha256").bufferedReader().use { it.readText() }
            .substringBefore(' ')
            .trim()
        // Each byte is formatted as two lowercase hex digits, so the expected digest must also be
        // lowercase to match.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it)
        }
        // Rejects an empty script and any script over 512,000 bytes, even with a matching digest.
        invariant(actual == expected && bytes.size in 1..512_000) {
            "use the complete checked-in portable engine bytes"
        }

        val engine = WebView(context.applicationContext)
        try {
            // Scripts only: no file, content, network, DOM storage or database access.
            engine.settings.apply {
                javaScriptEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                blockNetworkLoads = true
                domStorageEnabled = false
                @Suppress("DEPRECATION")
                databaseEnabled = false
            }
            engine.webViewClient = object : WebViewClient() {
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    // Errors recognized by Boundary are swallowed so the callback still returns
                    // true, which tells the WebView the app handled the lost renderer.
                    try {
                        rendererGone(view)
                    } catch (error: Throwable) {
                        if (!Boundary.contains(error)) throw error
                    }
                    return true
                }

                // Returning true cancels every navigation the script might trigger.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean = true
            }
            // The callback yields the last expression JSON-encoded, so a loaded script gives the
            // quoted text "function", which parses to the string function.
            val startup = evaluate(engine, String(bytes, Charsets.UTF_8) + "; typeof ChiefDraft.call")
            if (ChiefJson.parse(startup, "draft engine startup").string != "function") {
                failed(IllegalStateException("Portable draft engine failed to initialize"))
            }
            return engine
        } catch (error: Throwable) {
            engine.destroy()
            throw error
        }
    }

    suspend fun evaluate(engine: WebView, operation: String): String =
        suspendCancellableCoroutine { continuation ->
            pending = continuation
            // Clears pending only if it still belongs to this call, so a newer command's
            // continuation is untouched.
            continuation.invokeOnCancellation { if (pending === continuation) pending = null }
            engine.evaluateJavascript(operation) { encoded ->
                try {
                    if (pending === continuation) pending = null
                    // A null result is passed on as the JSON text null; the isActive check skips
                    // resuming a continuation already cancelled or failed.
                    if (continuation.isActive) continuation.resume(encoded ?: "null")
                } catch (error: Throwable) {
                    if (!Boundary.contains(error)) throw error
                }
            }
        }

    fun rendererGone(view: WebView?) {
        pre(Looper.myLooper() == Looper.getMainLooper()) { "WebView callbacks are on the UI thread" }
        // A view that crashed during create is not yet stored in web, so only the destroy and the
        // failure below apply to it.
        if (view != null && view === web) web = null
        view?.destroy()
        failPending("The draft engine restarted. Try again.")
        checkInvariant()
    }

    /** Fails a command still awaiting its script result with [words]. */
    private fun failPending(words: String) {
        val suspended = pending
        // Cleared before resuming so a resumed caller never sees its own stale continuation in
        // pending.
        pending = null
        if (suspended != null && suspended.isActive) {
            suspended.resumeWithException(ChiefError(ChiefError.Code.UNAVAILABLE, words))
        }
    }

    fun checkInvariant() {
        // Holds after close, because close nulls web before setting closed.
        invariant(!closed || web == null) { "a closed interpreter retains no WebView" }
    }
}
