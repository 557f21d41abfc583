/*
 * Starts a fresh read of the panel. It empties the folder list, snapshots the current project
 * value and calls spaceProjectsPanelRead with every state holder. It shares that read function
 * with SpaceProjectsReadAction, but passes no handle.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * The parameter order differs from the sibling actions, with reading and folders last. Callers
 * must follow this class's own list.
 */
internal class SpaceProjectsLoadAction(
    val folders: MutableState<List<ChiefEntity.SpaceFolder>>,
    val project: MutableState<JsonElement?>,
    val chat: ChatModel,
    val space: String,
    val generation: MutableState<Long>,
    val loading: MutableState<Boolean>,
    val failure: MutableState<ChiefUiError?>,
    val page: MutableState<SpaceProjectOverviewPage?>,
    val folder: MutableState<String?>,
    val overview: MutableState<String?>,
    val message: MutableState<ProjectCodeAccessMessage?>,
    val cursor: MutableState<String?>,
    val partial: MutableState<Boolean>,
    val rows: MutableState<Map<String, SpaceProjectCodeEntry>>,
    val codeAccess: MutableState<*>,
    val notes: MutableState<*>,
    val reading: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is accepted to fit the function type but is not used.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Clearing comes first, so no folder list from an earlier read stays in place while
        // spaceProjectsPanelRead runs.
        folders.value = emptyList()
        // This is a snapshot taken at invoke time. The read receives both this value and the live
        // project holder, which may change later.
        val element = project.value
        spaceProjectsPanelRead(
            chat, space, project, generation, loading, failure, page, folder, overview,
            message, cursor, partial, rows, codeAccess, notes, reading, folders, element
        )
    }
}
