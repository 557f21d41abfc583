package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre

/**
 * Progress through a bulk decide: how many of the [total] choices have been sent.
 */
internal class BulkProgress(val sent: Int, val total: Int) {
    init {
        // The total runs from 1 to 25 choices. Sent may be zero before the first choice goes out,
        // and it never passes the total.
        pre(total in 1..<26 && sent in 0..total) {
            "a count of at most the choices sent at once"
        }
    }
}
