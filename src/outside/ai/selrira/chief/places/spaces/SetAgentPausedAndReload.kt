package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.AgentSpace
import androidx.compose.runtime.MutableState

/** Flips the agent's pause; when the write lands, the row is reloaded. */
internal suspend fun setAgentPausedAndReload(
    model: SpacesModel,
    space: String,
    ref: String,
    paused: Boolean,
    row: MutableState<AgentSpace?>,
) {
    // paused is the current state; the write asks for the opposite, so true resumes.
    if (model.setAgentPaused(space, ref, !paused)) {
        row.value = model.agentSpace(space, ref)
    }
}
