/*
 * A section's load is Loading, Loaded with a value, or Failed with an error. value is non-null
 * only when Loaded.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefError

/** Where one section's load stands. */
sealed class KeySection<out T> {
    /**
     * Typed as Nothing, so one shared object serves sections of every type.
     */
    object Loading : KeySection<Nothing>()
    data class Loaded<out T>(val loaded: T) : KeySection<T>()
    data class Failed<out T>(val error: ChiefError) : KeySection<T>()

    val value: T? get() = (this as? Loaded)?.loaded
}
