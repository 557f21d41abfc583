package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

/** What happened, in words, with an optional link to open. */
class AgentsNotice(val words: String, val ok: Boolean, val openUrl: String? = null) {
    /**
     * Blank or whitespace-only words fail this precondition.
     */
    init { pre(words.isNotBlank()) { "a notice says what happened" } }
}
