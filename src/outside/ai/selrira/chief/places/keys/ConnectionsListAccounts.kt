/*
 * Renders the accounts section of the connections list by handing the captured account rows to
 * ManageList, which draws each one through ConnectionsListPageConnectionRow with the shared acts.
 * A key function mapping each KeyRow to its handle is remembered per call site, so a row keeps its
 * identity across recompositions while its handle stays the same. When the flags show no change
 * and the composer is skipping, the whole section is skipped.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ManageList

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Accounts section of the connections list, keyed by handle.
class ConnectionsListAccounts(val accounts: List<KeyRow>, val acts: ConnectionActs) :
    Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(section: ColumnScope, composer: Composer, i: Int) {
        if (i and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1791579510, i, -1,
                    "ai.selrira.chief.places.keys.ConnectionsListPage.<anonymous>.<anonymous>.<anonymous> (ConnectionsList.kt:146)"
                )
            }
            val items = accounts
            composer.startReplaceGroup(923898589)
            var keyOf = composer.rememberedValue()
            // The key lambda captures nothing, so it is stored on the first composition and never
            // replaced. Two accounts with the same handle would produce the same key.
            if (keyOf === Composer.Empty) {
                val key: (KeyRow) -> Any = { it.handle }
                keyOf = key
                composer.updateRememberedValue(keyOf)
            }
            val function = keyOf as (KeyRow) -> Any
            composer.endReplaceGroup()
            // The row content is wrapped with rememberComposableLambda under key 1499492862, the
            // same number the row class traces with, so the wrapper is remembered rather than
            // recreated on each pass.
            ManageList(
                items, function, null,
                rememberComposableLambda(1499492862, true, ConnectionsListPageConnectionRow(acts), composer, 54),
                composer, 3120, 4
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
