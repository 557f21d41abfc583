package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.places.PlaceRead

/** The state of a load in the memory place: idle, loading, loaded or failed. */
sealed class MemoryLoad {
    object Idle : MemoryLoad()

    object Loading : MemoryLoad()

    /**
     * Loaded may hold null, so a null value does not tell Loaded(null) apart from Idle or Loading;
     * test with is Loaded.
     */
    class Loaded(val loaded: Any?) : MemoryLoad()

    class Failed(val error: ChiefError) : MemoryLoad()

    /** The loaded value, or null when the load is not [Loaded]. */
    val value: Any? get() = (this as? Loaded)?.loaded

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
        fun of(read: PlaceRead): MemoryLoad =
            when (read) {
                is PlaceRead.Got -> Loaded(read.got)
                is PlaceRead.Failed -> Failed(read.error)
            }
    }
}
