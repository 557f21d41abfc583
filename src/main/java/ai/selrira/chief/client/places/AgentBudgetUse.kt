package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** A budget's use, against its cap. **/
class AgentBudgetUse(
    val used: Int,
    val cap: Int,
) {
    init {
        // A zero cap is refused. The use may exceed the cap.
        pre(used >= 0 && cap > 0) { "a budget's use is counted against a cap" }
    }
}
