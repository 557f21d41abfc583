/*
 * Draws the Synced folders entry of the computer page as a ManageRow whose click opens
 * Place.FOLDERS through the captured openPlace callback. The click lambda lives in the composer's
 * remembered slot inside a replace group. It is rebuilt only when openPlace changes, so
 * recompositions with the same callback reuse one instance.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageRow

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// "Synced folders" entry on the computer page; opens the folders place when tapped.
class ComputerPageSyncedFolders(val openPlace: (Place) -> Unit) : Function3<Unit, Composer, Int, Unit> {

    override fun invoke(unit: Unit, it: Composer, flags: Int) {
        // There is no argument to compare, so only flags decide. Masking with 0x11 to get 16 means
        // bit 16 is set and bit 1 is clear, which lets a skipping composer pass over the whole
        // entry.
        if (flags and 0x11 == 16 && it.skipping) {
            it.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    679825215, flags, -1,
                    "ai.selrira.chief.places.keys.ComputerPage.<anonymous>.<anonymous>.<anonymous> (ConnectionsList.kt:296)"
                )
            }
            // The icon and leading content come from shared singleton lambdas, not from objects
            // built here, so every draw hands ManageRow the same instances.
            val singletons = `ComposableSingletons$ConnectionsListKt`.INSTANCE
            val leadingIcon = singletons.`getLambda_4$app_release`()
            val leadingContent = singletons.`getLambda_5$app_release`()
            val title = ChiefType.uiStrong
            it.startReplaceGroup(-388826958)
            val changed = it.changed(openPlace)
            var onClick = it.rememberedValue()
            // Composer.Empty marks a slot that was never written, so the first composition always
            // builds the lambda. Later ones rebuild it only when openPlace reports a change.
            if (changed || onClick === Composer.Empty) {
                onClick = {
                    openPlace(Place.FOLDERS)
                }
                it.updateRememberedValue(onClick)
            }
            val action = onClick as () -> Unit
            it.endReplaceGroup()
            // The remembered action is the click handler given to ManageRow. The title and
            // description are fixed English strings.
            ManageRow(
                "Synced folders",
                "The vaults and folders Chief reads on your computers, and where each one lives.",
                null, leadingIcon, leadingContent, title, null, null, null, false, false, 0.0f, 0, 0,
                null, null, null, action, it, 27702, 0, 131012
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
