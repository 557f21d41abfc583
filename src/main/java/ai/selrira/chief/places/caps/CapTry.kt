package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TryOutcome
import ai.selrira.chief.contract.pre

/**
 A try of one of a cap's operations: either its [outcome] or the [problem] that kept it from running.
 */
data class CapTry(
    val capId: String,
    val versionId: String?,
    val operation: String,
    val outcome: TryOutcome?,
    val problem: String?,
) {
    init {
        pre(capId.isNotEmpty() && operation.isNotEmpty()) {
            "a try of a cap's operation"
        }
        // Exactly one of outcome and problem is set; both null or both set fails. versionId may be
        // null.
        pre((outcome == null) != (problem == null)) {
            "a try came to something, or did not run"
        }
    }
}
