package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError

/** The outcome of a Try: either a value or a refusal. */
sealed class CapsOutcome<out T> {
    data class Value<out T>(val value: T) : CapsOutcome<T>()
    data class Refused(val error: ChiefError) : CapsOutcome<Nothing>()

    /**
     * Null for Refused, and also for a Value that holds null.
     */
    val answer: T? get() = (this as? Value<T>)?.value
    val failure: ChiefError? get() = (this as? Refused)?.error
}
