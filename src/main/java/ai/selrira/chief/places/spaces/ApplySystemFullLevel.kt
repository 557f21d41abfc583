package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceSystemLevel
import androidx.compose.runtime.MutableState

// Sets a system to "full" until the chosen time, and goes back once it was accepted.
suspend fun applySystemFullLevel(
    model: SpacesModel,
    levels: SpaceAgentLevels,
    system: SpaceSystemLevel,
    back: () -> Unit,
    untilState: MutableState<String?>,
) {
    // The end time is read when this runs, not when the call is built, so the latest choice is
    // used.
    val until = untilState.value
    if (model.setSystemLevel(levels.spaceId, system, "full", until)) back()
}
