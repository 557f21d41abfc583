package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.PillTone
import java.time.Duration
import java.time.Instant

/** Where a cap stands: live, live but running low, or over — expired or revoked. */
enum class CapState(val words: String, val cardBadge: Pair<String, PillTone>?) {
    LIVE("Live", null),
    LOW("Running low", "Running low" to PillTone.WARN),
    EXPIRED("Expired", "Expired" to PillTone.PLAIN),
    REVOKED("Revoked", "Revoked" to PillTone.BAD);

    /** A live cap still answers whoever holds it; a low one too. */
    fun isLive(): Boolean = this == LIVE || this == LOW

    companion object {
        /**
         * The state the server names, read against the time: a live cap past its end is expired,
         * and one with less than a day or at most two turns left runs low.
         */
        fun of(state: String, expiresAt: Instant?, turnsLeft: Int?, now: Instant): CapState = when {
            state == "revoked" -> REVOKED
            state == "expired" || (expiresAt != null && !expiresAt.isAfter(now)) -> EXPIRED
            (expiresAt != null && Duration.between(now, expiresAt) < Duration.ofDays(1)) ||
                (turnsLeft != null && turnsLeft <= 2) -> LOW
            else -> LIVE
        }
    }
}
