/*
 * Renders the computers section of the connections list. ManageList gets the captured computer
 * rows and a remembered key that lower-cases each device name. Each entry is drawn through
 * ConnectionsListComputerRow with the shared KeysModel, which that row uses to open the chosen
 * computer.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ManageList

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import java.util.Locale

// Computers section of the connections list, keyed by lower-cased device name.
class ConnectionsListComputers(val computers: List<ComputerRow>, val model: KeysModel) :
    Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(section: ColumnScope, composer: Composer, i: Int) {
        // The section skips only when flags mask to 16 under 0x11 and the composer is skipping.
        if (i and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1155024888, i, -1,
                    "ai.selrira.chief.places.keys.ConnectionsListPage.<anonymous>.<anonymous>.<anonymous> (ConnectionsList.kt:154)"
                )
            }
            val items = computers
            composer.startReplaceGroup(923915529)
            var keyOf = composer.rememberedValue()
            if (keyOf === Composer.Empty) {
                // Lower-casing with Locale.ROOT makes the key independent of the device's locale.
                // Names that differ only in case, such as Studio and studio, give the same key.
                val key: (ComputerRow) -> Any = { it.device.lowercase(Locale.ROOT) }
                keyOf = key
                composer.updateRememberedValue(keyOf)
            }
            val function = keyOf as (ComputerRow) -> Any
            composer.endReplaceGroup()
            // The row renderer is remembered under -1475099602, the trace key of
            // ConnectionsListComputerRow. Only the model is passed to it; each row arrives as the
            // list item.
            ManageList(
                items, function, null,
                rememberComposableLambda(-1475099602, true, ConnectionsListComputerRow(model), composer, 54),
                composer, 3120, 4
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
