package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import ai.selrira.chief.diagnostics.HeroPerf
import android.os.SystemClock
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ─── OkHttp transport ───────────────────────────────────────────────────────

/** The exact names [ChiefHttp.request] may send. */
private val HTTP_METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE")

class ChiefHttp(val client: OkHttpClient = ChiefHttp.shared) {
    /** Freshest trusted server-date witness this transport has issued. */
    val progressClock = WorkProgressClock()

    /**
     * Send `request`, bound to `timeoutSeconds`. Returns the server's verdict,
     * including its own non-2xx verdicts; throws [ChiefError] only when no
     * answer came back at all.
     */
    suspend fun send(
        request: Request,
        timeoutSeconds: Long = 30,
        maximumBytes: Int? = null,
    ): HttpAnswer = withContext(Dispatchers.IO) {
        pre(request.url.host.isNotEmpty()) { "a request names its server" }
        // The shared client's 130-second read timeout stays above this two-minute ceiling.
        pre(timeoutSeconds in 1..120) { "a timeout of up to two minutes" }
        // The bound is 32 MiB (32 × 1024 × 1024 bytes).
        pre(maximumBytes == null || maximumBytes in 1..33554432) {
            "a bounded response body"
        }
        val hostname = request.url.host
        // A derived client shares the shared pool and dispatcher; callTimeout bounds the whole
        // exchange, not each phase.
        val call = client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
            .newCall(request)
        try {
            if (maximumBytes == null) {
                // Only the directory route carries a timeout trace.
                val trace = if (request.url.encodedPath == "/agent/api/v1/chief_directory") {
                    // The trace is read from the calling coroutine's context; absent, no phase is
                    // recorded.
                    coroutineContext[DirectoryTimeoutTrace.Key]
                } else {
                    null
                }
                val context = coroutineContext
                // A child job that cancels the call when this coroutine goes away.
                val job = Job(context.job)
                job.invokeOnCompletion(CancelCallOnCancellation(call))
                return@withContext try {
                    call.await().use { response ->
                        trace?.phase = DirectoryTimeoutPhase.RESPONSE_STARTED
                        // The whole body is read into memory; a missing body becomes the empty
                        // string.
                        val text = response.body?.string() ?: ""
                        // Only 2xx answers feed the clock; an error page's Date is ignored.
                        if (response.isSuccessful) progressClock.observe(response.header("Date"))
                        // Header names are lowercased and repeated values comma-joined, so lookups
                        // like "date" work case-free.
                        HttpAnswer(
                            response.code,
                            text,
                            response.headers.toMultimap()
                                .mapKeys { it.key.lowercase(Locale.ROOT) }
                                .mapValues { it.value.joinToString(",") },
                        )
                    }
                } catch (e: IOException) {
                    // An IOException caused by cancelling the call surfaces as cancellation, not
                    // as a ChiefError.
                    context.ensureActive()
                    throw e
                } finally {
                    // Completing the job detaches it from the parent so it doesn't linger as a
                    // child.
                    job.complete()
                }
            }
            call.awaitBounded(maximumBytes).also {
                if (it.succeeded) progressClock.observe(it.headers["date"])
            }
        } catch (e: IOException) {
            // Only transport failures land here; non-2xx responses are returned as answers.
            throw ChiefError.noAnswer(e, hostname)
        }
    }

    companion object {
        /**
         * Stamps every exchange with the client's journey headers, and with a
         * fresh request id and first attempt unless the caller already set an
         * id; times the exchange when [HeroPerf] is on.
         */
        private val identity = Interceptor { chain ->
            val request = chain.request()
            val render = HeroPerf.enabled
            val startedAt = if (render) SystemClock.elapsedRealtime() else 0L
            val queuedAt = if (render) shared.dispatcher.queuedCallsCount() else 0
            // header() replaces any value the caller already set for these names.
            val adorned = request.newBuilder().header("x-chief-client", JourneyHeaders.client())
                .apply { JourneyHeaders.install()?.let { header("x-chief-install", it) } }
            // A caller-supplied id is kept along with whatever attempt header the caller set.
            if (request.header("x-chief-request-id") == null) {
                adorned.header("x-chief-request-id", UUID.randomUUID().toString())
                    .header("x-chief-attempt", "1")
            }
            chain.proceed(adorned.build()).also {
                if (render) HeroPerf.request(
                    request.method,
                    request.url.encodedPath,
                    startedAt,
                    SystemClock.elapsedRealtime() - startedAt,
                    queuedAt,
                )
            }
        }

        /** The one shared client: heterogeneous calls, one bounded pool. */
        val shared: OkHttpClient = OkHttpClient.Builder()
            // Raises OkHttp's per-host request ceiling.
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = 24 })
            .addInterceptor(identity)
            .connectTimeout(15, TimeUnit.SECONDS)
            // Longer than the two-minute ceiling send() allows per call.
            .readTimeout(130, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        /** The MIME every JSON body this wall sends is labeled with. */
        private val jsonType: MediaType = "application/json".toMediaType()

        /**
         * Build a request with the headers every exchange carries: JSON accept,
         * and the token as a bearer credential when there is one (no
         * Authorization header when there isn't).
         */
        fun request(url: HttpUrl, method: String, body: String? = null, token: String? = null): Request {
            // Anything outside HTTP_METHODS is refused before OkHttp sees it.
            pre(method in HTTP_METHODS) { "a method Chief's routes use" }
            pre(body == null || method != "GET") { "a GET carries no body" }
            return Request.Builder().url(url).header("Accept", "application/json").method(
                method,
                body?.toRequestBody(jsonType),
            ).apply { if (token != null) header("Authorization", "Bearer $token") }.build()
        }
    }
}
