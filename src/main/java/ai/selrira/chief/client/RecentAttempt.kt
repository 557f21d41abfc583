package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import java.time.Instant

/**
 * One recent attempt as shown: its journey, outcome, time and request id.
 */
internal class RecentAttempt(
    val journey: String,
    val outcome: String,
    val at: Instant,
    val requestId: String,
) {
    init {
        // Only the request id's length is checked, not its characters. An empty journey or outcome
        // is rejected.
        pre(journey.isNotEmpty() && outcome.isNotEmpty() && requestId.length == 36) {
            "a shown attempt names its journey, outcome and request id"
        }
    }
}
