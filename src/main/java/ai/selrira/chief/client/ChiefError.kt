package ai.selrira.chief.client

import java.io.IOException
import java.io.InterruptedIOException
import javax.net.ssl.SSLException

/**
 * Chief's one failure type: what the server answered (its [code], words, [reason], [status]), or why
 * no answer came ([transport]).
 */
class ChiefError(
    val code: Code,
    override val message: String,
    errorCode: String? = null,
    val openUrl: String? = null,
    val status: Int? = null,
    val transport: Transport? = null,
    val retryAfterMillis: Long? = null,
    val livePhase: LivePhase? = null,
) : Exception(message) {
    /** The server's reason code, e.g. `account_changed`. */
    val reason: String? = errorCode

    /** Worth trying again later: no answer came, or the server was busy or unavailable. */
    val isTransient: Boolean
        get() = transport != null || code == Code.OFFLINE || code == Code.UNAVAILABLE ||
            code == Code.RATE_LIMITED || code == Code.UPSTREAM || (status ?: 0) >= 500

    /** The signed-in session is over (signed out, or another account now): live work stands down. */
    val endsSession: Boolean
        get() = code == Code.UNAUTHORIZED || reason == "account_changed"

    /** The codes the server answers with; [raw] is the wire word. */
    enum class Code(val raw: String) {
        CONFLICT("conflict"),
        INVALID_INPUT("invalid_input"),
        UNAUTHORIZED("unauthorized"),
        NOT_FOUND("not_found"),
        UNKNOWN_TOOL("unknown_tool"),
        UNREADABLE("unreadable"),
        OFFLINE("offline"),
        UNAVAILABLE("unavailable"),
        NOT_ALLOWED("not_allowed"),
        RATE_LIMITED("rate_limited"),
        NEEDS_PERSON("needs_person"),
        UPSTREAM("upstream");

        companion object {
            fun of(raw: String?): Code? = entries.firstOrNull { it.raw == raw?.lowercase() }
        }
    }

    /** Why no answer came back. */
    enum class Transport { TIMED_OUT, OFFLINE, CERTIFICATE }

    /** How far a live stream had got when it broke. */
    enum class LivePhase(val wire: String) {
        BEFORE_HEADERS("before_headers"),
        BEFORE_READY("before_ready"),
        AFTER_READY("after_ready"),
    }

    companion object {
        /**
         * A non-2xx answer: the body's `{"error": {code, message, reason, openUrl}}` (or the same
         * fields at the top level) where it has them, else a code from the status.
         */
        fun answered(status: Int, body: String, retryAfter: String? = null): ChiefError {
            val json = try {
                ChiefJson.format.parseToJsonElement(body)
            } catch (e: Exception) {
                null
            }
            val fields = json["error"].takeIf { it.obj != null } ?: json
            val code = Code.of(fields["code"].string) ?: when (status) {
                400, 422 -> Code.INVALID_INPUT
                401 -> Code.UNAUTHORIZED
                403 -> Code.NOT_ALLOWED
                404 -> Code.NOT_FOUND
                409, 412 -> Code.CONFLICT
                429 -> Code.RATE_LIMITED
                502, 504 -> Code.UPSTREAM
                in 500..599 -> Code.UNAVAILABLE
                else -> Code.UNREADABLE
            }
            val message = fields["message"].string?.trim()?.takeIf { it.isNotEmpty() }
                ?: fields["error"].string?.trim()?.takeIf { it.isNotEmpty() }
                ?: when (code) {
                    Code.UNAUTHORIZED -> "Your session ended. Sign in again."
                    Code.NOT_FOUND -> "Chief couldn't find that."
                    Code.RATE_LIMITED -> "Chief is busy. Try again in a moment."
                    Code.UNAVAILABLE, Code.UPSTREAM -> "Chief isn't available right now. Try again in a moment."
                    else -> "Chief couldn't do that ($status)."
                }
            // Retry-After in whole seconds; an HTTP date is read as the time until it.
            val retryAfterMillis = retryAfter?.trim()?.let { value ->
                value.toLongOrNull()?.let { it.coerceAtLeast(0) * 1000 }
                    ?: runCatching {
                        java.time.ZonedDateTime.parse(value, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().toEpochMilli() - System.currentTimeMillis()
                    }.getOrNull()?.coerceAtLeast(0)
            }
            return ChiefError(
                code,
                message,
                fields["reason"].string,
                fields["openUrl"].string ?: fields["open_url"].string,
                status,
                retryAfterMillis = retryAfterMillis,
            )
        }

        /** An answer that couldn't be read as [what] promises. */
        fun unreadable(what: String): ChiefError =
            ChiefError(Code.UNREADABLE, "Chief's answer couldn't be read ($what).")

        /** No answer came back from [host]. */
        fun noAnswer(error: IOException, host: String, livePhase: LivePhase? = null): ChiefError {
            val transport = when (error) {
                is SSLException -> Transport.CERTIFICATE
                is InterruptedIOException -> Transport.TIMED_OUT
                else -> Transport.OFFLINE
            }
            val message = when (transport) {
                Transport.CERTIFICATE -> "$host's certificate isn't one this phone trusts."
                Transport.TIMED_OUT -> "$host took too long to answer. Try again."
                Transport.OFFLINE -> "Chief couldn't reach $host. Check your connection."
            }
            return ChiefError(Code.OFFLINE, message, transport = transport, livePhase = livePhase).also {
                it.initCause(error)
            }
        }

        /** A failure with nothing more to say. */
        fun wentWrong(): ChiefError = ChiefError(Code.UNAVAILABLE, "Something went wrong. Try again.")
    }
}
