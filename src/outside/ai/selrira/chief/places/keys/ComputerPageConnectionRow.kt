/*
 * Supplies the content of one key row on the computer page. It works out from the flags and the
 * composer whether the KeyRow argument changed. When nothing changed and the composer is skipping,
 * it skips the group; otherwise it draws ConnectionRowView with the shared acts.
 */
package ai.selrira.chief.places.keys

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Row content for one key in the computer page's list.
class ComputerPageConnectionRow(val acts: ConnectionActs) : Function3<KeyRow, Composer, Int, Unit> {

    override fun invoke(row: KeyRow, it: Composer, flags: Int) {
        var changed = flags
        // Record whether the row argument changed since the last composition.
        if (changed and 6 == 0) {
            // The composer is asked only when bits 2 and 4 of flags are both clear. Bit 8 picks
            // changedInstance over changed, and the answer ORs in 4 for changed or 2 for
            // unchanged.
            changed = changed or if (if (changed and 8 == 0) it.changed(row) else it.changedInstance(row)) 4 else 2
        }
        // Masked with 0x13, the value 18 means bit 2 and bit 16 are set and bit 1 is clear. For
        // example, flags 18 skips when the composer allows it, while flags 20 masks to 16 and
        // draws.
        if (changed and 0x13 == 18 && it.skipping) {
            it.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -329535919, changed, -1,
                    "ai.selrira.chief.places.keys.ComputerPage.<anonymous>.<anonymous>.<anonymous> (ConnectionsList.kt:292)"
                )
            }
            // Mask 0xe keeps only the row's change bits, merged with KeyRow's stability value, so
            // the child gets the verdict worked out above.
            ConnectionRowView(row, acts, it, changed and 0xe or KeyRow.`$stable`)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
