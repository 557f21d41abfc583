/*
 * Picks between a fresh read and a reload from whether a project is held, then forwards the same
 * set of shared state holders to the chosen routine, so callers need not know which one applies.
 * Only one of the two is called per invocation.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

// Reads from scratch when no project is open, otherwise reloads the open one.
private suspend fun reloadOrReadProject(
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
    // The check reads project.value once before the call; a project set later during the call does
    // not switch the branch.
    if (project.value == null) {
        // Named arguments here, unlike the positional calls elsewhere, keep the many same-typed
        // holders from being swapped by order.
        spaceProjectsPanelRead(
            chat = chat,
            space = space,
            project = project,
            generation = generation,
            loading = loading,
            failure = failure,
            page = page,
            folder = folder,
            overview = overview,
            message = message,
            cursor = cursor,
            partial = partial,
            rows = rows,
            codeAccess = codeAccess,
            notes = notes,
            reading = reading,
            folders = folders,
            row = null,
        )
    } else {
        // The reload routine takes no row argument; the open project reaches it through the
        // project state itself.
        spaceProjectsPanelReload(
            reading = reading,
            project = project,
            chat = chat,
            space = space,
            generation = generation,
            loading = loading,
            failure = failure,
            page = page,
            folder = folder,
            overview = overview,
            message = message,
            cursor = cursor,
            partial = partial,
            rows = rows,
            codeAccess = codeAccess,
            notes = notes,
            folders = folders,
        )
    }
}
