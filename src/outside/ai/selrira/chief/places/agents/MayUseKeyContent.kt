package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.shell.Place

import androidx.compose.runtime.Composable

/** A key row on the agent page; tapping it opens the keys place. */
internal class MayUseKeyContent(
    private val openPlace: (Place) -> Unit,
) : @Composable (AgentKey) -> Unit {
    @Composable
    override fun invoke(key: AgentKey) {
        // Every key row opens the whole keys place, not that one key.
        KeyRow(key = key, onClick = { openPlace(Place.KEYS) })
    }
}
