package ai.selrira.chief.places

import ai.selrira.chief.client.ChiefError

/**
 * Reads for the Places sub-views and the per-Place screens. This file is the only place a typed
 * [ChiefError] becomes a read result.
 */

/** The one state a read can land in, so the read body and its failure handling cannot interleave. */
internal sealed interface PlaceRead {
    /** The call answered with [value]. */
    data class Got(val value: Any?) : PlaceRead

    /** A typed error ([ChiefError]) - the ONLY thing these screens catch. */
    data class Failed(val error: ChiefError) : PlaceRead
}

/**
 * Run [read] and turn a typed failure into a value. A [ChiefError] is a typed error, not a crash,
 * and is handed to the caller. This catches ONLY [ChiefError]; any other throwable propagates on
 * purpose, so a bug in [read] - a ClassCastException, an NPE - is a crash the app surfaces, not a
 * quiet failure. Cancellation (the scope going away) PROPAGATES: a cancelled read is a quiet stop.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun placeAttempt(read: suspend () -> Any?): PlaceRead =
    try {
        // A read that returns null still lands in Got(null), so an empty answer is never confused
        // with a failure.
        PlaceRead.Got(read())
    } catch (e: ChiefError) {
        // The error is kept whole so the caller can branch on its type; nothing is logged or
        // rethrown here.
        PlaceRead.Failed(e)
    }
