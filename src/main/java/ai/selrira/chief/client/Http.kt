package ai.selrira.chief.client

import ai.selrira.chief.contract.Boundary
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// A suspending call whose reply is read under a byte ceiling; cancelling the caller cancels the call.
suspend fun Call.awaitBounded(maximumBytes: Int): HttpAnswer {
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { this@awaitBounded.cancel() }

        enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // Skipped once the caller is cancelled or already resumed.
                if (continuation.isActive) continuation.resumeWithException(behind(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // Any error raised here, including the size ChiefError, resumes the caller as an
                // exception, and use closes the response either way.
                runCatching {
                    response.use { response ->
                        val source = response.body?.source()
                        // okio's bounded read: at most one byte past the ceiling is buffered, whatever the
                        // server declared. A reply over the cap is unreadable, not saved short.
                        val ceiling = if (response.isSuccessful) maximumBytes else minOf(maximumBytes, 64 * 1024)
                        // request() is true only once ceiling + 1 bytes are buffered, so a body of
                        // exactly the ceiling passes; with a 1,000-byte ceiling, 1,001 bytes
                        // fails.
                        if (source != null && source.request(ceiling + 1L)) {
                            throw ChiefError(
                                ChiefError.Code.UNREADABLE,
                                "Chief's reply is too large to save on this device.",
                                "history_body_limit",
                            )
                        }

                        // The buffered body size, taken before the body is consumed.
                        val receivedBytes = source?.buffer?.size?.toInt() ?: 0
                        // Header names are lowercased, and a repeated header's values are joined
                        // with commas.
                        HttpAnswer(
                            status = response.code,
                            body = source?.readUtf8() ?: "",
                            receivedBytes = receivedBytes,
                            headers = response.headers.toMultimap()
                                .mapKeys { it.key.lowercase() }
                                .mapValues { (_, values) -> values.joinToString(",") },
                        )
                    }
                }.onSuccess { answer ->
                    continuation.resume(answer)
                }.onFailure { error ->
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        })
    }
}

// OkHttp's contract: a failure arrives as an exception, and an HTTP
// error status is a normal response. Cancelling the suspending caller cancels
// the call. The response is the caller's to close; one that arrives after
// cancellation is closed here.
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { this@await.cancel() }

    enqueue(object : Callback {

        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response) { _, value, _ -> value.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            // A cancelled caller has gone, so the failure that cancel() causes is dropped rather
            // than resumed.
            if (continuation.isCancelled) return
            continuation.resumeWithException(behind(e))
        }
    })
}

// The first suppressed error that Boundary reports as broken is the real cause; otherwise the
// IOException itself.
fun behind(e: IOException): Throwable =
    e.suppressed.firstOrNull { Boundary.isBroken(it) } ?: e
