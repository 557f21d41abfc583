package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefError

/** Where one section's load stands. */
sealed class KeySection {
    object Loading : KeySection()
    data class Loaded(val loaded: Any?) : KeySection()
    data class Failed(val error: ChiefError) : KeySection()

    /**
     * Null both for a loaded null and for Loading or Failed.
     */
    val value: Any? get() = (this as? Loaded)?.loaded
}
