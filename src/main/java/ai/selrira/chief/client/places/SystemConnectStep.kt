package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** One step the person follows inside their agent. */
class SystemConnectStep(
    val title: String,
    val text: String,
) {
    init {
        // Both must be non-empty; either one empty fails construction.
        pre(title.isNotEmpty() && text.isNotEmpty()) { "a step has a title and its text" }
    }
}
