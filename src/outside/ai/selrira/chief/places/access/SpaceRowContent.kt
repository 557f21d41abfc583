package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessSpace
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A space's one switch, held still while a change to that space is under way. */
internal class SpaceRowContent(
    private val model: AccessModel,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
) {
    @Composable
    operator fun invoke(place: AccessSpace) {
        // The switch is held still while this space's id is in model.changing.
        val free = place.id !in model.changing
        // Keyed on the place, so a changed place gets a callback that sets the new one.
        val set = remember(scope, model, api, place) {
            { on: Boolean -> scope.launch { model.setSpace(api, place, on) }; Unit }
        }
        SpaceRow(place, free, set)
    }
}
