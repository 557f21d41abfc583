/*
 * Reads again from a source, passing project.value as the row, the source's handle and an optional
 * folder override to spaceProjectsPanelRead along with all the shared state holders.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

private suspend fun readSourceProject(
    source: Reading.Source?,
    folderOverride: String?,
    project: MutableState<JsonElement?>,
    chat: ChatModel,
    space: String?,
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
    // project.value is read once here, so the row is whatever project holds at call time; a null
    // source gives a null handle, and folderOverride goes in as next unchanged, null included.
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
        row = project.value,
        projectHandle = source?.handle,
        next = folderOverride,
    )
}
