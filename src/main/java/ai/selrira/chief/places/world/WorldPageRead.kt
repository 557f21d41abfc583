/*
 * Sealed read outcome: an admitted message, a protocol mismatch, or a rejection.
 */
package ai.selrira.chief.places.world

sealed interface WorldPageRead {
    data class Admitted(val message: WorldPageMessage) : WorldPageRead
    data object ProtocolMismatch : WorldPageRead
    data class Rejected(val why: String) : WorldPageRead
}
