package ai.selrira.chief.places.keys

import ai.selrira.chief.contract.pre

internal object AddConnectionWords {
    /** Link text naming how many services there are. */
    fun all(serviceCount: Int): String {
        // Zero passes, giving "All 0 services ›"; negative counts fail this check.
        pre(serviceCount >= 0) { "a count" }
        return "All $serviceCount services ›"
    }
}
