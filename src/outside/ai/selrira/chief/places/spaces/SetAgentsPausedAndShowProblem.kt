package ai.selrira.chief.places.spaces

import androidx.compose.runtime.MutableState

/**
 * Flips the pause of the space's agents; whatever the write answers becomes
 * the problem shown.
 */
internal suspend fun setAgentsPausedAndShowProblem(
    model: SpacesModel,
    space: String,
    paused: Boolean,
    problem: MutableState<String?>,
) {
    val result = model.setAgentsPaused(space, !paused)
    // Set on every call, so each write replaces the previous problem.
    problem.value = result
}
