package ai.selrira.chief.client

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/** The shaping around mail codes, as pure functions. */
internal object MailCode {

    /**
     * The instant a wait that began [requestedMs] and lasted [waitMs] must end:
     * [waitMs], or a minute when absent, is coerced into `[0, a day]` first, so
     * the wait is never unbounded.
     */
    fun waitEnd(waitMs: Long?, requestedMs: Long): Long {
        // A missing wait means one minute, a negative wait becomes 0, and anything past a day
        // becomes a day, so a wait of 172_800_000 ends 86_400_000 after requestedMs.
        val bounded = (waitMs ?: 60_000L).coerceIn(0L, DAY_MS)
        val end = bounded + requestedMs
        check(ContractKind.POSTCONDITION, end <= requestedMs + DAY_MS) { "at most a day away" }
        return end
    }

    /**
     * The canonical wire form of a code, or null when [typed] cannot be one:
     *  * letters and digits pass through, uppercased;
     *  * the letters that read as digits become digits (I and L become 1, O becomes 0);
     *  * every other character is dropped;
     *  * exactly eight remain, shown as two halves of four joined by a dash,
     *    or the code is unusable.
     */
    fun canonical(typed: String): String? {
        if (typed.length > 40) return null // nothing a wire code can be; bound the scan
        // Uppercasing comes first so that lowercase i, l and o are remapped too, and mapping comes
        // before the filter, so "io12 3456" yields "1012-3456".
        val eight = typed.uppercase()
            .map { when (it) { 'I', 'L' -> '1'; 'O' -> '0'; else -> it } }
            .filter { it in 'A'..'Z' || it in '0'..'9' }
            .joinToString("")
        if (eight.length != 8) return null
        // The eight characters split into halves of four around the dash, giving nine characters
        // such as "ABCD-EFGH".
        val display = eight.take(4) + "-" + eight.takeLast(4)
        check(ContractKind.POSTCONDITION, display.length == 9) {
            "eight characters and the dash between their halves"
        }
        return display
    }

    /** A string that is plausibly someone's address — enough to enable Send,
     *  not to validate it. */
    fun addressable(typed: String): Boolean {
        val address = typed.trim()
        // Exactly one "@" is allowed, so "a@b@c" splits into three parts and is refused.
        // Surrounding spaces were trimmed, but inner ones still refuse.
        val parts = address.split("@")
        return address.length <= 254 && parts.size == 2 && parts[0].isNotEmpty() &&
            parts[1].isNotEmpty() && address.none { it.isWhitespace() }
    }

    /**
     * Whether a failure means this server can't mail codes at all: a 404, a 501,
     * or a 503 with the `mail_unavailable` reason. Any other 503 is ordinary.
     */
    fun unsupported(error: ChiefError): Boolean =
        error.status == 404 || error.status == 501 ||
            error.status == 503 && error.reason == "mail_unavailable"

    /**
     * The failure to SHOW for asking for a code: a rate limit or a server that
     * can't mail codes gets fixed words; anything else is returned as it came.
     */
    fun askFailure(error: ChiefError, host: String): ChiefError {
        pre(host.isNotEmpty()) { "the failure names the server" }
        val words = when {
            // This is checked before unsupported, so a rate limit wins when a failure matches
            // both.
            error.code == ChiefError.Code.RATE_LIMITED || error.status == 429 ->
                "Chief has mailed as many codes as it may from here for now. " +
                    "Try again ${retryWords(error.retryAfterMillis)}."
            unsupported(error) ->
                "$host can't mail sign-in codes. Use your password instead."
            else -> return error
        }
        val reworded = error.rewording(words)
        check(
            ContractKind.POSTCONDITION,
            reworded.status == error.status && reworded.code == error.code,
        ) { "only the words change" }
        return reworded
    }

    /**
     * The failure to SHOW for redeeming a code: a 401 or invalid credentials,
     * and a rate limit, get fixed words; anything else is returned as it came.
     */
    fun redeemFailure(error: ChiefError): ChiefError {
        val words = when {
            // This is checked before the rate limit, so a 401 that also carries RATE_LIMITED reads
            // as a bad code.
            error.status == 401 || error.reason == "invalid_credentials" ->
                "That code isn't right, or it was used or has run out. " +
                    "Check the newest mail from Chief, or send another code."
            error.code == ChiefError.Code.RATE_LIMITED || error.status == 429 ->
                "Too many tries from here just now. Try again ${retryWords(error.retryAfterMillis)}."
            else -> return error
        }
        val reworded = error.rewording(words)
        check(
            ContractKind.POSTCONDITION,
            reworded.status == error.status && reworded.code == error.code,
        ) { "only the words change" }
        return reworded
    }

    /** A delay in words the screen can drop into a sentence: "in a few
     *  minutes", "in a minute", "in 5 minutes". */
    internal fun retryWords(retryAfterMillis: Long?): String {
        val ms = retryAfterMillis ?: return "in a few minutes"
        // This rounds up to whole minutes: 1 ms gives 1 and 60_001 gives 2. A delay of 0 gives 0,
        // which reads as "in a minute", and the cap keeps the count at most 1440.
        val minutes = (ms.coerceIn(0, DAY_MS) + 59_999) / 60_000
        val words = when {
            minutes <= 1 -> "in a minute"
            else -> "in $minutes minutes"
        }
        check(ContractKind.POSTCONDITION, words.startsWith("in ")) { "a time from now" }
        return words
    }

    /** The same failure with [message] as its words; code, reason, link,
     *  status, transport and retry delay are kept. */
    fun ChiefError.rewording(message: String): ChiefError =
        ChiefError(code, message, reason, openUrl, status, transport, retryAfterMillis)

    /**
     * This is 24 × 60 × 60 × 1000 ms.
     */
    private const val DAY_MS = 86_400_000L
}
