package ai.selrira.chief.guard

import ai.selrira.chief.contract.Boundary

// Runs a value-change callback; a throw the Boundary contains ends the
// work through Boundary.workEnded instead of propagating.
internal data class GuardedChange<T>(val act: (T) -> Unit) : (T) -> Unit {
    @Suppress("detekt:TooGenericExceptionCaught")
    override fun invoke(value: T) {
        try {
            act(value)
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
            // The value that caused the throw is dropped, neither retried nor rethrown.
            Boundary.workEnded()
        }
    }
}
