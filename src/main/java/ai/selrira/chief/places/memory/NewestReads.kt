package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.invariant

/**
 * Each part's newest read so far.
 */
internal class NewestReads {
    val newest: MutableMap<String, Int> = LinkedHashMap()

    // every recorded newest read counts at least one
    fun checkInvariant() {
        // The map is public and mutable, so this must be rerun after writes.
        invariant(newest.values.all { it > 0 }) {
            "each part's newest read is counted"
        }
    }

    /** Counts a new read of [name] and returns its number, the newest. */
    fun of(name: String): Int {
        val read = (newest[name] ?: 0) + 1
        newest[name] = read
        checkInvariant()
        return read
    }

    init { checkInvariant() }
}
