package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError

/** The state of one part of the screen: idle, still loading, ready, or failed. */
sealed class CapsPart {
    object Idle : CapsPart()
    object Loading : CapsPart()
    data class Ready(val ready: Any?) : CapsPart()
    data class Failed(val error: ChiefError) : CapsPart()

    /**
     * Null unless Ready, so Ready(null) reads the same as Idle or Loading.
     */
    val value: Any? get() = (this as? Ready)?.ready
}
