package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.GrantedCap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One granted reference in the shared list. A grant that reads here opens
 * through the model; one with a Space opens that Space; any other is not
 * openable from here.
 */
@Composable
internal fun SharedListCap(
    cap: GrantedCap,
    scope: CoroutineScope,
    model: SharedModel,
    openSpace: (String) -> Unit,
) {
    // A grant that reads here opens through the model even when it also has a Space. The remember
    // keys rebuild the click handler only when the scope, model or grant changes.
    val onOpen: (() -> Unit)? = if (cap.readsHere) remember(scope, model, cap) {
        { scope.launch { openCapFromListPage(model, cap) } }
    } else {
        // A grant with no Space gets a null handler, so the row is not openable.
        cap.space?.let { space -> remember(openSpace, cap) { { openSpace(space) } } }
    }
    GrantedRow(cap, onOpen = onOpen)
}
