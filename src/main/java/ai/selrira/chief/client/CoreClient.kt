/*
 * Sends authenticated requests to Core's `/api/` routes over OkHttp and returns size-capped raw
 * bytes, parsed JSON, or a cold Flow of server-sent events. Each path takes a bearer token from
 * the token provider. After a 401 it asks the provider once to renew that token and repeats the
 * request. Byte transfers run on Dispatchers.IO through a client copy that does not follow
 * redirects. Event streams hand the response body to readEvents, which feeds lines to the parser.
 * Transport IOExceptions become no-answer errors naming the server host, tagged with a live phase
 * on the live chat journey.
 */
package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okio.BufferedSource

/** One thin HTTP column. It knows routes, bearer credentials,
 * limits, and SSE — nothing about anyone's domain. */
class CoreClient(
    val server: ChiefServer,
    private val tokens: AccessTokenProvider,
    private val http: ChiefHttp,
) {
    /** A conversation's original bytes, read or uploaded over one exact
     * `/api/conversations/…/bytes` route; anything else is refused. */
    suspend fun fileTransfer(path: String, upload: File? = null): ByteArray {
        // The path must start with the conversation prefix, end in /bytes and contain no "..".
        // This confines it to the per-conversation bytes endpoint; transfer then checks
        // isCoreRoute as well.
        pre(path.startsWith("/api/conversations/") && path.endsWith("/bytes") && ".." !in path) {
            "one exact original"
        }
        // 25 shl 20 is 25 × 1,048,576 = 26,214,400 bytes, the largest limit transfer accepts.
        return transfer(path, upload, emptyList(), 25 shl 20)
    }

    /**
     * Download-only form: with no upload file, transfer issues a GET and caps a 2xx body at
     * byteLimit.
     */
    internal suspend fun boundedBytes(
        path: String,
        query: List<Pair<String, String>>,
        byteLimit: Int,
    ) = transfer(path, null, query, byteLimit)

    suspend fun transfer(
        path: String,
        upload: File?,
        query: List<Pair<String, String>>,
        byteLimit: Int,
        attempt: JourneyAttempt? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        // byteLimit must lie in 1..26,214,400; fileTransfer passes exactly the upper end.
        pre(isCoreRoute(path) && byteLimit in 1..(25 shl 20)) { "an authenticated route and bounded original bytes" }
        // An upload must be a regular file of at most 25 MiB, so a missing file or a directory
        // fails here, before any token is fetched.
        if (upload != null && (!upload.isFile || upload.length() > (25 shl 20))) {
            throw ChiefError.unreadable("saved file original")
        }
        // On a first-attempt 401 the token is replaced with the renewed one, so the second pass of
        // repeat sends the new credential.
        var token = tokens.accessToken()
        repeat(2) {
            val request = Request.Builder()
                .url(server.url(path, query))
                .header("Authorization", "Bearer $token")
                .apply {
                    // The optional attempt stamps the builder. An upload becomes a PUT streamed
                    // from the file as octet-stream; otherwise the request is a GET.
                    attempt?.stamp(this)
                    if (upload != null) put(upload.asRequestBody("application/octet-stream".toMediaType()))
                    else get()
                }
                .build()
            try {
                // The per-call client copy turns off redirects, so a 3xx comes back as a non-2xx
                // answer and is thrown below. The 320-second call timeout bounds the whole
                // exchange.
                val call = http.client.newBuilder().followRedirects(false).followSslRedirects(false).callTimeout(320, TimeUnit.SECONDS).build().newCall(request)
                call.await().use { response ->
                    // A 401 on the first attempt renews the token once.
                    if (response.code == 401 && it == 0) {
                        // return@repeat ends only this iteration's lambda, and use still closes
                        // the 401 response before the retry.
                        token = tokens.renewAccessToken(token)
                        return@repeat
                    }
                    // Only a successful download may grow to byteLimit. Error bodies and upload
                    // responses are capped at 10,000 bytes, so a 404 carrying 12,000 bytes fails
                    // as unreadable before any answered error is built.
                    val successLimit = if (response.code in 200..299 && upload == null) byteLimit else 10_000
                    val data = ByteArrayOutputStream()
                    response.body?.byteStream()?.use { stream ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            // Cancellation is checked between 8 KiB reads, so a cancelled caller
                            // stops a long download.
                            currentCoroutineContext().ensureActive()
                            val read = stream.read(buffer)
                            if (read < 0) break
                            // The check runs before writing. With a 10,000-byte cap, the first
                            // read stores 8,192 bytes, and a second read of 8,192 gives 16,384 >
                            // 10,000, so it throws and the buffer never exceeds the cap.
                            if (data.size() + read > successLimit) throw ChiefError.unreadable("bounded file response")
                            data.write(buffer, 0, read)
                        }
                    }
                    // A non-2xx body is decoded as UTF-8 and becomes the error text, alongside the
                    // status.
                    if (response.code !in 200..299) throw ChiefError.answered(response.code, data.toString(Charsets.UTF_8.name()))
                    return@withContext data.toByteArray()
                }
            } catch (exception: IOException) {
                // Network and stream failures become a no-answer error that names the server host.
                throw ChiefError.noAnswer(exception, server.host)
            }
        }
        throw ChiefError(ChiefError.Code.UNAUTHORIZED, "Sign in to the original account.", status = 401)
    }

    /** A bounded JSON route. */
    suspend fun json(path: String, query: List<Pair<String, String>>, byteLimit: Int): kotlinx.serialization.json.JsonElement {
        pre(isCoreRoute(path) && ".." !in path) { "one of Core's routes" }
        pre(byteLimit in 1..(32 shl 20)) { "a bounded answer" }
        // At most four parameters are allowed, with names of 1–32 characters and values of up to
        // 256.
        pre(query.size <= 4 && query.all { it.first.length in 1..32 && it.second.length <= 256 }) {
            "a few short route parameters"
        }
        var token = tokens.accessToken()
        var answer = http.send(ChiefHttp.request(server.url(path, query), "GET", null, token), 30, byteLimit)
        // Only one renewal happens. A second 401 falls through to the check below and is thrown
        // with its status.
        if (answer.status == 401) { token = tokens.renewAccessToken(token); answer = http.send(ChiefHttp.request(server.url(path, query), "GET", null, token), 30, byteLimit) }
        // A Retry-After value is passed along so the caller can wait before retrying.
        if (!answer.succeeded) throw ChiefError.answered(answer.status, answer.body, answer.headers["retry-after"])
        return ChiefJson.parse(answer.body, path)
    }

    /** An authenticated read stream: cancellation cancels the
     * transport, and a lost link remains a typed event boundary. */
    fun events(
        path: String,
        lastEventId: String? = null,
        query: List<Pair<String, String>> = emptyList(),
        journeyAttempt: JourneyAttempt? = null,
    ): Flow<ServerSentEvent> {
        pre(isCoreRoute(path)) { "Core's routes are under /api" }
        pre(query.size <= 4 && query.all { it.first.length in 1..32 && it.second.length <= 256 }) { "a few short route parameters" }
        return flow {
            // refreshed limits each collection to one token renewal; the loop only goes round
            // again after that renewal.
            var token = tokens.accessToken(); var refreshed = false
            while (true) {
                val builder = ChiefHttp.request(server.url(path, query), "GET", null, token).newBuilder()
                    .header("Accept", "text/event-stream")
                // The same Last-Event-ID, if given, is sent on every attempt.
                lastEventId?.let { builder.header("Last-Event-ID", it) }
                journeyAttempt?.stamp(builder)
                // This separates a failure before response headers arrived from one during the
                // body, for tagging the live phase below.
                var headersPending = true
                try {
                    val call = http.client.newCall(builder.build())
                    val context = currentCoroutineContext()
                    // Each attempt has its own job; once that job ends, its call is cancelled.
                    val connection = Job(context.job)
                    connection.invokeOnCompletion { call.cancel() }
                    try {
                        call.await().use { response ->
                            headersPending = false
                            if (response.code == 401 && !refreshed) {
                                refreshed = true
                                token = tokens.renewAccessToken(token)
                            } else {
                                if (response.code !in 200..299) {
                                    // A failed stream's body is read only up to a small bound.
                                    if (response.code !in 400..599) throw ChiefError.answered(response.code, "")
                                    val failure = try {
                                        val source = response.body?.source()
                                        if (source != null) {
                                            // At most 4 KiB of the error body is read, so a 10 KB
                                            // error page yields its first 4,096 bytes.
                                            source.request(4 * 1024)
                                            source.buffer.readUtf8(minOf(source.buffer.size, 4 * 1024))
                                        } else ""
                                    } catch (exception: IOException) {
                                        // If the read failed because the collector was cancelled,
                                        // cancellation is thrown instead of the IOException.
                                        currentCoroutineContext().ensureActive()
                                        // A broken error body is tolerated only on the live chat journey.
                                        if (journeyAttempt?.journey != Journey.CHAT_LIVE) throw exception
                                        ""
                                    }
                                    throw ChiefError.answered(response.code, failure, response.header("Retry-After"))
                                }
                                val source = response.body?.source() ?: throw ChiefError.unreadable(path)
                                // Each parsed event is emitted to the collector as it arrives.
                                source.readEvents(path, journeyAttempt) { event -> emit(event) }
                                // A stream that ends normally completes the flow, and no reconnect
                                // is attempted here.
                                return@flow
                            }
                        }
                    } catch (exception: IOException) {
                        // An IOException caused by the cancel hook becomes cancellation when the
                        // collector is no longer active.
                        context.ensureActive()
                        throw exception
                    } finally {
                        connection.complete()
                    }
                } catch (exception: IOException) {
                    // BEFORE_HEADERS is used only when headers never arrived on the live chat
                    // journey; otherwise the phase is null.
                    val livePhase = ChiefError.LivePhase.BEFORE_HEADERS.takeIf {
                        headersPending && journeyAttempt?.journey == Journey.CHAT_LIVE
                    }
                    throw ChiefError.noAnswer(exception, server.host, livePhase)
                }
            }
        }.flowOn(Dispatchers.IO)
    }

    /** Reads SSE line by line; lines over 1 MiB are refused. */
    suspend fun BufferedSource.readEvents(
        path: String,
        journeyAttempt: JourneyAttempt?,
        emit: suspend (ServerSentEvent) -> Unit,
    ) {
        // The parser carries partial event state across lines; only the non-null results of feed
        // are emitted.
        val parser = ServerSentEventParser()
        // The phase switches to AFTER_READY once an event named "ready" is seen, so a dropped live
        // chat link reports whether ready had arrived.
        var livePhase = ChiefError.LivePhase.BEFORE_READY
        while (true) {
            currentCoroutineContext().ensureActive()
            // A null line means end of stream and stops the loop without an error.
            val line = try {
                readUtf8Line()
            } catch (exception: IOException) {
                currentCoroutineContext().ensureActive()
                throw ChiefError.noAnswer(
                    exception,
                    server.host,
                    livePhase.takeIf { journeyAttempt?.journey == Journey.CHAT_LIVE },
                )
            } ?: break
            // The limit is 1,048,576 characters, checked after the whole line has been read.
            if (line.length > 1 shl 20) throw ChiefError.unreadable(path)
            parser.feed(line)?.let {
                if (it.event == "ready") livePhase = ChiefError.LivePhase.AFTER_READY
                emit(it)
            }
        }
    }

    /**
     * isCoreRoute splits on "/". "/api/x" gives ["", "api", "x"] and passes, while "/api/" leaves
     * an empty third segment and "/apix/y" has the wrong second one.
     */
    companion object {
        /** A Core route starts with `/api/` followed by a non-empty segment. */
        fun isCoreRoute(path: String) = path.startsWith("/") && path.split("/").let { it.size > 2 && it[1] == "api" && it[2].isNotEmpty() }
    }
}
