package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError

/** The outcome of a Try: either a value or a refusal. */
sealed class CapsOutcome {
    data class Value(val value: Any?) : CapsOutcome()
    data class Refused(val error: ChiefError) : CapsOutcome()

    /**
     * Null for Refused, and also for a Value that holds null.
     */
    val answer: Any? get() = (this as? Value)?.value
    val failure: ChiefError? get() = (this as? Refused)?.error
}
