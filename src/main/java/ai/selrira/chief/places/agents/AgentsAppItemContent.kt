/*
 * Renders one agents-list entry. A Row item becomes a LinkRow with its menu and open action, and a
 * Fold item becomes a NotSeenFold that flips the caller's showingNotSeen flag.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.RowRemove
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AppItemContent(
    item: AppItem,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
    scope: CoroutineScope,
    showingNotSeen: MutableState<Boolean>,
) {
    when (item) {
        is AppItem.Row -> {
            // Rows not seen lately that can only be cleared get a note on what clearing does.
            val crossDeviceHint = if (item.notSeen && item.row.actions.remove == RowRemove.CLEAR) {
                "Clearing only takes it off this list: it comes back if it speaks again. " +
                    "End its cap to stop it."
            } else null
            // The row is marked last when model.isThisDevice matches it. The hint goes in as
            // subtitleOverride and is null for every other row.
            LinkRow(
                row = item.row,
                last = model.isThisDevice(item.row),
                menu = rowMenu(item.row, model, api, links, scope),
                model = model,
                subtitleOverride = crossDeviceHint,
                open = { model.openRow(item.row) },
            )
        }

        is AppItem.Fold ->
            NotSeenFold(item.count, showingNotSeen.value) {
                // The caller owns this MutableState, so toggling it here is seen by every reader
                // of the same state.
                showingNotSeen.value = !showingNotSeen.value
            }
    }
}
