package ai.selrira.chief.places

import ai.selrira.chief.client.ChiefError

/**
 * The place read: the value was read, or failed with a [ChiefError].
 */
sealed class PlaceRead {
    /**
     * A successful read may hold null, so check failure rather than value.
     */
    class Got(val got: Any?) : PlaceRead()
    class Failed(val error: ChiefError) : PlaceRead()

    /** The read value, or `null` when the read failed. */
    val value: Any? get() = (this as? Got)?.got

    /** The failure, or `null` when the read succeeded. */
    val failure: ChiefError? get() = (this as? Failed)?.error
}
