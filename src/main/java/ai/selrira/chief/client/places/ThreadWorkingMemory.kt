package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * Whether the machine reported its memory, and the compactions it reported.
 */
data class ThreadWorkingMemory(val reported: Boolean, val compactions: List<java.time.Instant>) {
    /**
     * Compactions without a report are refused. Unreported means an empty list.
     */
    init { pre(reported || compactions.isEmpty()) { "a compaction is one the machine reported" } }
}
