/*
 * Supplies the content of one computer row. It tracks whether the ComputerRow or the model changed
 * and keeps a remembered click lambda that opens the row's device through the model. It then draws
 * ComputerRowView with the row's facts and that lambda.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ComputerFacts

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Row content for one computer; tapping it opens that computer.
class ConnectionsListComputerRow(val model: KeysModel) : Function3<ComputerRow, Composer, Int, Unit> {

    override fun invoke(computer: ComputerRow, it: Composer, flags: Int) {
        var changed = flags
        if (changed and 6 == 0) {
            changed = changed or if (if (changed and 8 == 0) it.changed(computer) else it.changedInstance(computer)) 4 else 2
        }
        if (changed and 0x13 == 18 && it.skipping) {
            it.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1475099602, changed, -1,
                    "ai.selrira.chief.places.keys.ConnectionsListPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConnectionsList.kt:154)"
                )
            }
            val facts = computer.facts
            it.startReplaceGroup(-443160522)
            val modelChanged = it.changedInstance(model)
            // The cached lambda is rebuilt in three cases: the computer is flagged changed (change
            // bits equal 4), bit 8 asks for an instance check that reports a new object, or model
            // is a different instance. For example, flags 2 with the same model keep the cached
            // lambda.
            val recompose = (changed and 0xe == 4 || changed and 8 != 0 && it.changedInstance(computer)) or modelChanged
            var onOpen = it.rememberedValue()
            if (recompose || onOpen === Composer.Empty) {
                // The lambda captures this computer row and reads its device when tapped. The
                // rebuild rule above therefore keeps it from opening a device from an earlier row.
                val open: () -> Unit = { model.openComputer(computer.device) }
                onOpen = open
                it.updateRememberedValue(onOpen)
            }
            val folder = onOpen as () -> Unit
            it.endReplaceGroup()
            // Only the facts and the click reach ComputerRowView; the device name stays inside the
            // lambda.
            ComputerRowView(facts, folder, it, ComputerFacts.`$stable`)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
