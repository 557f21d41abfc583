package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.pre

object AddCapWords {
    /** The link out to every example. */
    fun all(count: Int): String {
        // A negative count is rejected, while zero is allowed: 3 gives "All 3 examples ›".
        pre(count >= 0) { "a count" }
        return "All $count examples ›"
    }
}
