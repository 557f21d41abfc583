package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError

/** The state of one part of the screen: idle, still loading, ready, or failed. */
sealed class CapsPart<out T> {
    object Idle : CapsPart<Nothing>()
    object Loading : CapsPart<Nothing>()
    data class Ready<out T>(val ready: T) : CapsPart<T>()
    data class Failed(val error: ChiefError) : CapsPart<Nothing>()

    /**
     * Null unless Ready, so Ready(null) reads the same as Idle or Loading.
     */
    val value: T? get() = (this as? Ready<T>)?.ready
}
