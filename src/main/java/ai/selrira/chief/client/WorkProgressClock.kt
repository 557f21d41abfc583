package ai.selrira.chief.client

import ai.selrira.chief.contract.invariant
import android.os.SystemClock
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlin.math.max

// The client's clock for producer activity, anchored to a server instant and
// monotonic uptime; elapsedRealtime cannot roll back when the phone clock changes.
class WorkProgressClock {
    /**
     * First is the server instant; second is elapsedRealtime when it was taken, so later readings
     * add only monotonic time.
     */
    private var anchor: Pair<Instant, Long>? = null

    init {
        checkInvariant()
    }

    private fun checkInvariant() {
        val value = anchor
        invariant(value == null || value.second >= 0) {
            "a server instant is anchored to nonnegative monotonic uptime"
        }
    }

    @Synchronized
    fun observe(header: String?) {
        val raw = header ?: return
        // Headers longer than 80 characters are dropped before parsing is tried.
        if (raw.length > 80) return
        val instant = try {
            ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
        } catch (e: DateTimeParseException) {
            return
        }
        if (instant < Instant.EPOCH || instant > progressTimeLimit) return
        val upTime = SystemClock.elapsedRealtime()
        val elapsed = anchor?.let {
            // Clamping to zero keeps the estimate from ever going back before the anchored
            // instant.
            max(0L, upTime - it.second).let(it.first::plusMillis)
        }
        // Ignore a server time more than a second behind the current estimate;
        // the anchored instant only moves forward.
        if (elapsed != null && instant.plusSeconds(1) < elapsed) return
        // Takes the later of server time and estimate, so a server up to a second behind never
        // moves the clock back; uptime is re-anchored either way.
        anchor = maxOf(instant, elapsed ?: instant) to upTime
        checkInvariant()
    }

    @Synchronized
    fun now(): Instant? {
        val value = anchor ?: return null
        return value.first.plusMillis(max(0L, SystemClock.elapsedRealtime() - value.second))
    }

    @Synchronized
    fun recent(): Boolean {
        val value = anchor ?: return false
        // True only if the last accepted header was within 90 seconds of uptime.
        return SystemClock.elapsedRealtime() - value.second <= 90_000L
    }
}
