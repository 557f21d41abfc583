package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpaceLevelOffer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Applies the level change (raising only when the picked offer isn't "here") and clears the pick once it's taken.
fun <C, L> SpaceLevelStepsApplyCoroutine(
    spaces: SpacesModel,
    change: SpaceLevelChange,
    raises: Boolean,
    picked: SpaceLevelOffer,
    chosen: MutableState<C?>,
    level: MutableState<L?>,
): suspend CoroutineScope.() -> Unit = {
    if (spaces.setLevel(change, raises && picked.level != "here")) {
        // These are cleared only when setLevel reports success. A failed change leaves both the
        // pick and the level in place.
        chosen.value = null
        level.value = null
    }
}
