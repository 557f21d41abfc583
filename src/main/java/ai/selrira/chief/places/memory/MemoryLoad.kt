package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.places.PlaceRead

/** The state of a load in the memory place: idle, loading, loaded or failed. */
sealed class MemoryLoad<out T> {
    object Idle : MemoryLoad<Nothing>()

    object Loading : MemoryLoad<Nothing>()

    /**
     * Loaded may hold null, so a null value does not tell Loaded(null) apart from Idle or Loading;
     * test with is Loaded.
     */
    class Loaded<out T>(val loaded: T) : MemoryLoad<T>()

    class Failed(val error: ChiefError) : MemoryLoad<Nothing>()

    /** The loaded value, or null when the load is not [Loaded]. */
    val value: T? get() = (this as? Loaded<T>)?.loaded

    /** The error, or null when the load is not [Failed]. */
    val failure: ChiefError? get() = (this as? Failed)?.error

    /** Whether a load is in progress. */
    val isLoading: Boolean get() = this is Loading

    /**
     * The when has no else branch, so a new PlaceRead case is a compile error here until it is
     * mapped.
     */
    companion object {
        /** The load matching a finished place read. */
        fun <T> of(read: PlaceRead<T>): MemoryLoad<T> =
            when (read) {
                is PlaceRead.Got -> Loaded(read.got)
                is PlaceRead.Failed -> Failed(read.error)
            }
    }
}
