/*
 * Checks run in a fixed order (status, then the unreadable code, then transport), so the first
 * match decides the outcome.
 */
package ai.selrira.chief.client

// Classifies a ChiefError as a journey outcome, an HTTP status and a reason.
object JourneyOutcomes {

    fun of(error: ChiefError): Triple<JourneyOutcome, Int?, String?> = when {
        // A status outranks every other field, so a timed-out error that carries a status still
        // reports as HTTP.
        error.status != null ->
            Triple(JourneyOutcome.HTTP, error.status, error.reason ?: error.code.raw)
        error.code == ChiefError.Code.UNREADABLE -> Triple(JourneyOutcome.UNREADABLE, null, null)
        error.transport == ChiefError.Transport.TIMED_OUT -> Triple(JourneyOutcome.TIMEOUT, null, null)
        error.transport == ChiefError.Transport.CERTIFICATE -> Triple(JourneyOutcome.TLS, null, null)
        // Any other transport reads as offline; with no transport at all, the error is local.
        error.transport != null -> Triple(JourneyOutcome.OFFLINE, null, null)
        else -> Triple(JourneyOutcome.LOCAL, null, null)
    }
}
