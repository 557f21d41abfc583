package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlacePage
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope

@Composable
fun WorldItemPage(
    item: WorldItem,
    scene: WorldScene,
    model: WorldModel,
    scope: CoroutineScope,
) {
    PlacePage(
        place = Place.WORLD,
        state = rememberScrollState(),
    ) {
        WorldItemContent(item, scene, model, scope)
    }
}
