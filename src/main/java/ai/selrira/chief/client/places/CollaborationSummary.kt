/*
 * Holds working and overlap counts; construction rejects negatives and overlaps greater than
 * working.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

data class CollaborationSummary(val working: Int, val overlaps: Int, val atLeast: Boolean = false) {
    init {
        pre(working >= 0 && overlaps >= 0 && overlaps <= working) { "overlaps are among the work counted" }
    }
}
