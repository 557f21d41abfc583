package ai.selrira.chief.guard

import ai.selrira.chief.contract.Boundary
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Runs a semantics properties block; a throw the Boundary contains is
// swallowed, leaving the properties it didn't set missing.
internal data class GuardedProperties(val properties: SemanticsPropertyReceiver.() -> Unit) :
    (SemanticsPropertyReceiver) -> Unit {
    @Suppress("detekt:TooGenericExceptionCaught")
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        try {
            properties(receiver)
        } catch (e: Throwable) {
            // Properties set before the throw stay on the receiver; the rest are lost, and no work
            // is ended.
            if (!Boundary.contains(e)) throw e
        }
    }
}
