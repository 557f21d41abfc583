package ai.selrira.chief.places.collaboration

/**
 * The outcome of reading a message from the working page.
 */
sealed interface WorkingPageRead {

    /** Accepted; carries the message that was read. */
    data class Admitted(val message: WorkingPageMessage) : WorkingPageRead

    /** The page speaks another protocol. */
    data object ProtocolMismatch : WorkingPageRead

    /** Refused; [why] says what failed. */
    data class Rejected(val why: String) : WorkingPageRead
}
