/*
 * Runs an authorization module compiled to WebAssembly inside a hidden WebView, then asks it to
 * load a snapshot and to decide batches of asks. create reads the module from assets on an IO
 * thread and checks it against a SHA-256 receipt. It then builds the WebView, hands the bytes to
 * the page once through request interception, injects SHIM and polls until the module reports
 * ready. load and decide move to the main thread and share one mutex, and every evaluation
 * suspends in evaluate with its continuation kept in pending. close and rendererGone tear down the
 * WebView, drop the owner and fail any waiting evaluation.
 */
package ai.selrira.chief.authority

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.long
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.failed
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import android.content.Context
import android.content.res.AssetManager
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AuthorityEngine(private val context: Context) {
    /**
     * web is the one live interpreter, null until create succeeds and after any teardown. pending
     * is the continuation of the single evaluation waiting on a JavaScript callback, kept so close
     * and rendererGone can fail it.
     */
    private var web: WebView? = null; private var pending: CancellableContinuation<String>? = null
    /**
     * decide compares owners by reference with !==, so a different object that is equal by equals
     * still gets null.
     */
    var holding: Any? = null
        private set
    /**
     * Only close sets this, and nothing clears it. Afterwards load and decide answer null and
     * create gives up before building a view.
     */
    private var closed = false
    /**
     * close and rendererGone do not take this lock, so they can run while a locked load or decide
     * is suspended inside an evaluation.
     */
    private val mutex = Mutex()

    fun checkInvariant() {
        // chief: invariant A closed engine retains no WebView.
        invariant(!closed || web == null) { "a closed engine retains no WebView" }
        // chief: invariant Only a running interpreter holds a mirror.
        invariant(web != null || holding == null) { "only a running interpreter holds a mirror" }
    }

    /**
     * A new engine has no view, no owner and is open, so both invariants already hold here.
     */
    init { checkInvariant() }

    /** Decides a batch against the mirror the given owner loaded, or null
     *  when there is no such mirror. */
    suspend fun decide(asksJson: String, count: Int, owner: Any): List<JsonElement>? =
        withContext(Dispatchers.Main.immediate) {
            // chief: require A batch is bounded and at least one ask.
            pre(count in 1..2000 && asksJson.length in 2..16 * 1024 * 1024) { "a bounded batch of asks" }
            mutex.withLock {
                val live = web
                // The result is null when the engine is closed, no interpreter exists, another
                // owner holds the mirror, or the reply lacks an answers array of exactly count
                // items. For example, count 3 with an array of 2 gives null, not a short list.
                // JsonPrimitive turns asksJson into a quoted string literal, so the module
                // receives the raw JSON text.
                val answers = if (closed || live == null || holding !== owner) null
                else run(live, "ChiefAuthz.decide(${JsonPrimitive(asksJson)})")
                    .get("answers").array?.takeIf { it.size == count }
                // chief: ensure A decided batch answers every ask.
                check(ContractKind.POSTCONDITION, answers == null || answers.size == count) { "one answer per ask" }
                answers
            }
        }

    /** Loads the mirror under `owner`, which holds it from here until
     *  another load starts, the engine restarts, or the engine closes.
     *  A load that fails leaves the mirror unheld. Lifecycle work runs
     *  on the UI thread; the mutex serializes loads and decisions. */
    suspend fun load(snapshot: String, owner: Any): Int? =
        withContext(Dispatchers.Main.immediate) {
            // chief: require A mirror load carries a bounded snapshot.
            pre(snapshot.length in 2..16 * 1024 * 1024) { "a bounded mirror" }
            mutex.withLock {
                if (closed) null else {
                    // The previous owner loses the mirror as soon as a load starts, even if this
                    // load then fails.
                    holding = null
                    // A null from create, for example after close or a module that never became
                    // ready, ends the load with null.
                    val live = web ?: create()?.also { web = it } ?: return@withLock null
                    val result = run(live, "ChiefAuthz.load(${JsonPrimitive(snapshot)})")
                    val entities = result.get("entities").int
                        ?.takeIf { result.get("loaded").bool == true && it >= 0 }
                    // While run was suspended, rendererGone or close may have dropped web. The
                    // identity check and the closed check keep holding from naming a dead
                    // interpreter.
                    if (entities != null && web === live && !closed) holding = owner
                    checkInvariant()
                    // With 12 entities but web replaced meanwhile, holding stays null and so does
                    // held.
                    val held = entities.takeIf { holding === owner }
                    // chief: ensure A loaded mirror is held under the requesting owner.
                    check(ContractKind.POSTCONDITION, held == null || holding === owner) { "a mirror loaded is the one held" }
                    held
                }
            }
        }

    /**
     * A reply with broken true means the shim caught an exception inside a module call. After that
     * the shim answers every call as not_ready, so the engine discards the view, and the next load
     * builds a fresh one.
     */
    suspend fun run(web: WebView, expression: String): JsonObject? {
        val raw = text(web, expression) ?: return null
        val parsed = try {
            // A reply that parses to an array or a primitive also becomes null.
            ChiefJson.parse(raw, "the authority engine") as? JsonObject
        } catch (refusal: ChiefError) {
            null
        }
        // A broken interpreter is no longer usable; drop the reference so
        // this engine does not retain a dead component.
        if (parsed.get("broken").bool == true && this.web === web) {
            this.web = null
            holding = null
            web.destroy()
        }
        checkInvariant()
        return parsed
    }

    /**
     * evaluateJavascript returns the expression's value JSON-encoded, so the string the shim
     * returns arrives as a quoted literal, and parsing it and taking string unwraps it. A
     * ChiefError raised by evaluate, including the UNAVAILABLE errors from close and rendererGone,
     * makes this return null.
     */
    suspend fun text(web: WebView, expression: String): String? {
        val encoded = try {
            evaluate(web, expression)
        } catch (refusal: ChiefError) {
            return null
        }
        return try {
            ChiefJson.parse(encoded, "the authority engine").string
        } catch (refusal: ChiefError) {
            null
        }
    }

    /**
     * Must run on the UI thread. State is cleared before the waiting evaluation is failed, so the
     * resumed caller finds web null and closed set.
     */
    fun close() {
        // chief: require WebView lifecycle is on the UI thread.
        pre(Looper.myLooper() == Looper.getMainLooper()) { "WebView lifecycle is on the UI thread" }
        web?.destroy()
        web = null
        holding = null
        closed = true
        val waiting = pending
        pending = null
        if (waiting != null && waiting.isActive) {
            // The waiting text call turns this into null, so a locked load or decide finishes with
            // null.
            waiting.resumeWithException(ChiefError(ChiefError.Code.UNAVAILABLE, "The authority engine stopped."))
        }
        checkInvariant()
    }

    /**
     * There is a single pending slot. The cancellation handler clears it only if it still holds
     * this continuation, so a newer evaluation's slot is left alone.
     */
    suspend fun evaluate(web: WebView, expression: String): String =
        suspendCancellableCoroutine { continuation ->
            pending = continuation
            continuation.invokeOnCancellation {
                if (pending === continuation) pending = null
            }
            web.evaluateJavascript(expression) { encoded ->
                try {
                    // The callback may fire after cancellation or after close has already
                    // completed the continuation. Hence the identity check and the isActive check
                    // before resuming.
                    if (pending === continuation) pending = null
                    if (continuation.isActive) continuation.resume(encoded ?: "null")
                } catch (failure: Throwable) {
                    // Throwables that Boundary.contains accepts are swallowed inside the callback,
                    // and all others are rethrown.
                    if (!Boundary.contains(failure)) throw failure
                }
            }
        }

    /**
     * Clears web and holding only when the failed view is the current one. It destroys the failed
     * view in every case and fails any pending evaluation, including one running during create,
     * where that view is not yet web.
     */
    fun rendererGone(failed: WebView?) {
        // chief: require WebView callbacks are on the UI thread.
        pre(Looper.myLooper() == Looper.getMainLooper()) { "WebView callbacks are on the UI thread" }
        if (failed != null && failed === web) { web = null; holding = null }
        failed?.destroy()
        val waiting = pending
        pending = null
        if (waiting != null && waiting.isActive) {
            waiting.resumeWithException(ChiefError(ChiefError.Code.UNAVAILABLE, "The authority engine restarted."))
        }
        checkInvariant()
    }

    /**
     * The preconditions are the UI thread, an open engine and no existing interpreter. The module
     * is read and verified off the main thread.
     */
    suspend fun create(): WebView? {
        // chief: require Create one live UI-thread interpreter.
        pre(Looper.myLooper() == Looper.getMainLooper() && !closed && web == null) { "create one live UI-thread interpreter" }
        val bytes = withContext(Dispatchers.IO) {
            verifiedModule(context.assets)
        }
        // close() may have run while the bytes were read; nothing may be
        // built past it.
        if (closed) return null
        val view = WebView(context.applicationContext)
        try {
            // Script runs, but file access, content access, network loads and storage are off. The
            // module reaches the page only through shouldInterceptRequest.
            view.settings.run {
                javaScriptEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                blockNetworkLoads = true
                domStorageEnabled = false
                databaseEnabled = false
            }
            // serve empties this with getAndSet(null), so only the first request for the module
            // gets bytes. A second fetch receives the 404 refusal.
            val once = AtomicReference<ByteArray?>(bytes)
            view.webViewClient = object : WebViewClient() {
                override fun onRenderProcessGone(
                    target: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    try {
                        rendererGone(target)
                    } catch (failure: Throwable) {
                        if (!Boundary.contains(failure)) throw failure
                    }
                    // Returning true reports the lost renderer as handled, so the app process is
                    // not ended along with it.
                    return true
                }
                override fun shouldInterceptRequest(target: WebView, request: WebResourceRequest?): WebResourceResponse {
                    // Starting from refusal means a failure swallowed by Boundary still answers
                    // 404 rather than nothing.
                    var response = refusal()
                    try {
                        response = serve(request?.url?.toString(), once)
                    } catch (failure: Throwable) {
                        if (!Boundary.contains(failure)) throw failure
                    }
                    return response
                }
                // Every navigation is overridden, so the page never leaves its initial blank
                // document.
                override fun shouldOverrideUrlLoading(target: WebView, request: WebResourceRequest?) = true
            }
            // Everything after this can throw (the interpreter may have
            // died under the engine): the built WebView may not leak.
            val started = text(
                view,
                SHIM + "\nChiefAuthz.start(\"$MODULE_URL\")",
            )
            // start sets 'starting' synchronously and returns it. Any other reply means the shim
            // was not in its idle state, so the view is dropped.
            if (started != "starting") { view.destroy(); return null }
            // Polls status every 8 ms for up to 15 s. A null state, for example after the renderer
            // died, ends the loop, and a timeout yields null.
            val loaded = withTimeoutOrNull(15_000) {
                var state: String? = "starting"
                while (state == "starting") {
                    delay(8)
                    state = run(view, "ChiefAuthz.status()").get("state").string
                }
                state
            }
            // failed, broken, null or a close during polling all discard the view.
            if (loaded != "ready" || closed) { view.destroy(); return null }
            return view
        } catch (failure: Throwable) {
            view.destroy()
            throw failure
        }
    }

    companion object {
        // chief: invariant The complete checked-in authority engine.
        internal fun verifiedModule(assets: AssetManager): ByteArray {
        // The manifest must name this exact file, match its lowercase hex SHA-256 and match its
        // byte count. The size must also lie in 1..8 MiB.
        val bytes = try { assets.open(MODULE_FILE).use { it.readBytes() } }
        catch (absent: IOException) { failed(absent) }
        val manifest = try {
            ChiefJson.parse(
                assets.open(MANIFEST_FILE).use { String(it.readBytes(), Charsets.UTF_8) },
                "the authority engine's receipt",
            )
        } catch (absent: IOException) {
            failed(absent)
        } catch (refusal: ChiefError) {
            failed(refusal)
        }
        // %02x writes each byte as two hex digits, with negative bytes written unsigned, so a
        // 32-byte digest becomes 64 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        val intact = manifest.get("module").string == MODULE_FILE &&
            manifest.get("sha256").string == digest &&
            manifest.get("bytes").long == bytes.size.toLong() &&
            bytes.size in 1..8 * 1024 * 1024
        invariant(intact) { "the complete checked-in authority engine" }
            return bytes
        }

        /**
         * Only an exact string match on MODULE_URL, and only the first such request, gets the wasm
         * body. Everything else gets refusal.
         */
        fun serve(url: String?, once: AtomicReference<ByteArray?>): WebResourceResponse {
            val wanted = url == MODULE_URL
            val bytes = if (wanted) once.getAndSet(null) else null
            val response = if (bytes == null) refusal()
            else WebResourceResponse(
                "application/wasm", null, 200, "OK",
                mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"),
                ByteArrayInputStream(bytes),
            )
            // chief: ensure Only the module's URL gets its bytes.
            post(bytes == null || wanted) { "only the module's URL gets its bytes" }
            return response
        }

        /**
         * An empty 404. The shim's fetch sees r.ok false and moves to the failed state.
         */
        fun refusal() = WebResourceResponse(
            "text/plain", "utf-8", 404, "Not Found",
            mapOf("Access-Control-Allow-Origin" to "*"),
            ByteArrayInputStream(ByteArray(0)),
        )

        // The chief-authz ABI crossing. Each call copies UTF-8 text into
        // module memory and gets back a u64 packing the answer's offset
        // (high 32 bits) and length (low 32 bits). The module's exports
        // are checked before it is used.
        const val SHIM = """(function () {
  if (globalThis.ChiefAuthz) return;
  var encoder = new TextEncoder(), decoder = new TextDecoder('utf-8', { fatal: true });
  var module = null, state = 'idle', why = '';
  var NEEDED = ['authz_alloc', 'authz_free', 'authz_load', 'authz_decide'];
  function said(e) { return String((e && e.message) || e).slice(0, 200); }
  function call(name, text) {
    var bytes = encoder.encode(text);
    var ptr = module.authz_alloc(bytes.length) >>> 0;
    var result;
    try {
      new Uint8Array(module.memory.buffer, ptr, bytes.length).set(bytes);
      result = BigInt.asUintN(64, BigInt(module[name](ptr, bytes.length)));
    } finally {
      module.authz_free(ptr, bytes.length);
    }
    var at = Number(result >> 32n), length = Number(result & 0xffffffffn);
    try {
      return decoder.decode(new Uint8Array(module.memory.buffer, at, length));
    } finally {
      module.authz_free(at, length);
    }
  }
  function guarded(name, text, failure) {
    if (state !== 'ready') return JSON.stringify(failure('not_ready', state === 'broken'));
    try { return call(name, text); } catch (e) { state = 'broken'; why = said(e); return JSON.stringify(failure(why, true)); }
  }
  globalThis.ChiefAuthz = {
    start: function (url) {
      if (state !== 'idle') return state;
      state = 'starting';
      fetch(url)
        .then(function (r) { if (!r.ok) throw new Error('module answered ' + r.status); return r.arrayBuffer(); })
        .then(function (b) { return WebAssembly.instantiate(b, {}); })
        .then(function (m) {
          var e = m.instance.exports;
          if (!(e.memory instanceof WebAssembly.Memory) || NEEDED.some(function (n) { return typeof e[n] !== 'function'; })) throw new Error('not the authority module');
          module = e;
          state = 'ready';
        })
        .catch(function (e) { state = 'failed'; why = said(e); });
      return state;
    },
    status: function () { return JSON.stringify({ state: state, why: why }); },
    load: function (text) { return guarded('authz_load', text, function (w, b) { return { loaded: false, error: w, broken: b }; }); },
    decide: function (text) { return guarded('authz_decide', text, function (w, b) { return { error: w, broken: b }; }); }
  };
})();"""

        private const val MODULE_FILE = "chief-authz.wasm"
        private const val MANIFEST_FILE = "chief-authz.json"
        /**
         * SHIM fetches this URL and serve matches it as an exact string, so the two must stay
         * identical.
         */
        private const val MODULE_URL = "https://appassets.androidplatform.net/assets/" + MODULE_FILE
    }
}
