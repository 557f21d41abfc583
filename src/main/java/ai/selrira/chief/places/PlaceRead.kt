package ai.selrira.chief.places

import ai.selrira.chief.client.ChiefError

/**
 * The place read: the value was read, or failed with a [ChiefError].
 */
sealed class PlaceRead<out T> {
    /**
     * A successful read may hold null, so check failure rather than value.
     */
    class Got<out T>(val got: T) : PlaceRead<T>()
    class Failed(val error: ChiefError) : PlaceRead<Nothing>()

    /** The read value, or `null` when the read failed. */
    val value: T? get() = (this as? Got<T>)?.got

    /** The failure, or `null` when the read succeeded. */
    val failure: ChiefError? get() = (this as? Failed)?.error
}

/**
 * Run [read] and turn a typed failure into a value. A [ChiefError] is a typed error, not a crash,
 * and is handed to the caller. This catches ONLY [ChiefError]; any other throwable propagates on
 * purpose, so a bug in [read] - a ClassCastException, an NPE - is a crash the app surfaces, not a
 * quiet failure. Cancellation (the scope going away) PROPAGATES: a cancelled read is a quiet stop.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun <T> placeAttempt(read: suspend () -> T): PlaceRead<T> =
    try {
        // A read that returns null still lands in Got(null), so an empty answer is never confused
        // with a failure.
        PlaceRead.Got(read())
    } catch (e: ChiefError) {
        // The error is kept whole so the caller can branch on its type; nothing is logged or
        // rethrown here.
        PlaceRead.Failed(e)
    }
