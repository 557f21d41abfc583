/*
 * Pairs a weekly count with the newest brief; each is either a value or its own Failed case, and
 * either may also be null.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.TakeawayBrief
import ai.selrira.chief.contract.pre

class TrackedSummary(val week: Week?, val newest: Newest?) {
    /** `more` says the count stopped short of all there is. */
    sealed class Week {
        class Counted(val n: Int, val more: Boolean) : Week() {
            /**
             * Zero is allowed; a negative count breaks this precondition.
             */
            init { pre(n >= 0) { "a count is not negative" } }
        }
        object Failed : Week()
    }

    sealed class Newest {
        class Brief(val brief: TakeawayBrief) : Newest()
        object Failed : Newest()
    }
}
