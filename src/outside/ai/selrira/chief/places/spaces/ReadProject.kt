/*
 * Starts a project read with no row selected by handing every state holder straight to
 * spaceProjectsPanelRead, which fills the shared states; this wrapper adds nothing but row = null.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

private suspend fun readProject(
    chat: ChatModel,
    space: String?,
    project: MutableState<JsonElement?>,
    generation: MutableState<Int>,
    loading: MutableState<Boolean>,
    failure: MutableState<String?>,
    page: MutableState<String?>,
    folder: MutableState<String?>,
    overview: MutableState<String?>,
    message: MutableState<String?>,
    cursor: MutableState<String?>,
    partial: MutableState<Boolean>,
    rows: MutableState<List<JsonElement>>,
    codeAccess: MutableState<CodeAccess?>,
    notes: MutableState<List<JSONObject>>,
    reading: MutableState<ProjectReadController?>,
    folders: MutableState<List<ProjectFolderInfo>>,
) {
    // Arguments go by position, so their order must match spaceProjectsPanelRead's parameters;
    // page, folder, overview, message and cursor share one type, so a swap would still compile.
    spaceProjectsPanelRead(
        chat,
        space,
        project,
        generation,
        loading,
        failure,
        page,
        folder,
        overview,
        message,
        cursor,
        partial,
        rows,
        codeAccess,
        notes,
        reading,
        folders,
        row = null,
    )
}
