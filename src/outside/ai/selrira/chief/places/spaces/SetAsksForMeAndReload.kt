package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.AgentSpace
import androidx.compose.runtime.MutableState

/** Sets whether the agent asks for me; when the write lands, the row is reloaded. */
internal suspend fun setAsksForMeAndReload(
    model: SpacesModel,
    space: String,
    ref: String,
    on: Boolean,
    row: MutableState<AgentSpace?>,
) {
    // On a failed write the row keeps its old value and no reload is made.
    if (model.setAsksForMe(space, ref, on)) row.value = model.agentSpace(space, ref)
}
