package ai.selrira.chief.places.spaces

/** What the bar read from an agent's recent work, if anything. */
sealed class PeekRead {
    /** The read is still under way. */
    object Reading : PeekRead()

    /** The read failed. */
    object Failed : PeekRead()

    /** The rows that were read. */
    class Read(val rows: List<ai.selrira.chief.client.places.CollaborationParticipant>) : PeekRead()

    /** The rows, once read; null while reading or after a failure. */
    val got: List<ai.selrira.chief.client.places.CollaborationParticipant>? get() = (this as? Read)?.rows
}
