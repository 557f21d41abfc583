package ai.selrira.chief.guard

import ai.selrira.chief.contract.Boundary

// Runs a callback; a throw the Boundary contains ends the work through
// Boundary.workEnded instead of propagating.
internal data class GuardedAct(val act: () -> Unit) : () -> Unit {
    /**
     * As a data class, wrappers of the same lambda compare equal.
     */
    @Suppress("detekt:TooGenericExceptionCaught")
    override fun invoke() {
        try {
            act()
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
            Boundary.workEnded()
        }
    }
}
