package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceSessionFacts
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Names the session as typed; once the name is taken, the naming row closes and the caller is told.
fun NameItRowSaveCoroutine(
    spaces: SpacesModel,
    space: String,
    session: SpaceSessionFacts,
    typed: String,
    named: () -> Unit,
    naming: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (spaces.nameSession(space, session.contextId, typed)) {
        // If the name isn't taken, the row stays open and named() is not called. When it is taken,
        // the row closes first.
        naming.value = false
        named()
    }
}
