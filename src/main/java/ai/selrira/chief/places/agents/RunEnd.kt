package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ChiefStatus

/**
 * The finish line a run page closes with: the outcome, and when it ended.
 */
class RunEnd(val status: ChiefStatus?, val meta: String?, val line: String?) {
    init {
        pre(status != ChiefStatus.FAILED || !line.isNullOrEmpty()) { "Failed says its reason" }
        pre(meta == null || meta.isNotEmpty()) { "a time has words" }
    }
}
