package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * How much is in progress on the board. [atLeast] when the count is only a lower bound.
 */
data class BoardInProgress(val count: Int, val atLeast: Boolean) {
    /**
     * A zero count cannot be a lower bound, so (0, true) fails.
     */
    init { pre(count >= 0 && (!atLeast || count > 0)) { "a count, a lower bound only when something was read" } }
}
