/*
 * Supplies the content of one account row in the connections list. It computes the KeyRow's change
 * bits when the caller did not, skips an unchanged row while the composer is skipping, and
 * otherwise draws ConnectionRowView with acts.
 */
package ai.selrira.chief.places.keys

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Row content for one account in the connections list.
class ConnectionsListPageConnectionRow(val acts: ConnectionActs) : Function3<KeyRow, Composer, Int, Unit> {

    override fun invoke(row: KeyRow, it: Composer, flags: Int) {
        var changed = flags
        // If the caller did not set the change bits, the composer answers. changedInstance is used
        // when bit 8 is set and changed otherwise, and the result ORs in 4 or 2.
        if (changed and 6 == 0) {
            changed = changed or if (if (changed and 8 == 0) it.changed(row) else it.changedInstance(row)) 4 else 2
        }
        // A result of 18 under mask 0x13 needs the unchanged bit 2 and bit 16 set with bit 1
        // clear; any changed row (bit 4) draws.
        if (changed and 0x13 == 18 && it.skipping) {
            it.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1499492862, changed, -1,
                    "ai.selrira.chief.places.keys.ConnectionsListPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConnectionsList.kt:146)"
                )
            }
            // The child receives the row bits masked with 0xe plus KeyRow's stability value.
            ConnectionRowView(row, acts, it, changed and 0xe or KeyRow.`$stable`)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
