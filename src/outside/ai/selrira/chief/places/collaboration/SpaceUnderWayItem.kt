package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The space feed's active-work row setup. Each id it reports is loaded through the follow. */
@Composable
fun LazyItemScope.SpaceUnderWayItem(model: CollaborationModel, padding: Modifier, follow: UnderWayFollow, api: ChiefApi) {
    // Each reported id is loaded inside follow.performAndRead rather than called directly, using
    // this api.
    UnderWaySetup(model, padding) { id ->
        follow.performAndRead { spaceFollowLoad(model, id, api) }
    }
}
