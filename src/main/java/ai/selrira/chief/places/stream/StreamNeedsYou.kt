/*
 * Phrases a waiting count with a singular or plural verb.
 */
package ai.selrira.chief.places.stream

import ai.selrira.chief.contract.pre

/** "N need[s] you". */
object StreamNeedsYou {

    fun words(counted: Int): String {
        // A zero or negative count fails the precondition.
        pre(counted > 0) { "said only while something waits" }
        // A count of 1 gives "1 needs you", and 3 gives "3 need you".
        return "$counted ${if (counted == 1) "needs" else "need"} you"
    }
}
