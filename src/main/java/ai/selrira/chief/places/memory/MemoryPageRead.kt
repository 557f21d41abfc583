package ai.selrira.chief.places.memory

/** Outcome of reading a message from the memory page. */
sealed interface MemoryPageRead {
    data class Admitted(val message: MemoryPageMessage) : MemoryPageRead
    data class Rejected(val why: String) : MemoryPageRead
    /**
     * A single shared instance with no reason text, unlike Rejected.
     */
    data object ProtocolMismatch : MemoryPageRead
}
