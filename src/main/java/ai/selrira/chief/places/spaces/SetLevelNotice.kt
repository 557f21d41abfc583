package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpacesApi

/**
 * An agent per-grant level set/promote. A held answer goes on to [SpacesModel.holdLevel];
 * the returned text is the server's notice, or empty when there is none.
 */
suspend fun setLevelNotice(
    api: SpacesApi,
    change: SpaceLevelChange,
    hold: Boolean,
    model: SpacesModel,
    words: String,
): String {
    val answer = api.setAgentLevel(change, hold)
    val held = answer.held
    // Only a held answer goes to the model, along with the original change and the caller's words.
    if (held != null) model.holdLevel(change, held, api, words)
    // An answer without a set part gives the empty notice.
    return answer.set?.notice ?: ""
}
