/*
 * Re-reads the panel for a chosen source page. It takes the current project value and the page's
 * handle at invoke time, then calls spaceProjectsPanelRead with those and every state holder.
 * Unlike SpaceProjectsLoadAction, it leaves the folder list as it is before reading.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * shown is held as a whole page, not just its handle. Its handle is therefore read only when the
 * action runs.
 */
internal class SpaceProjectsReadAction(
    val shown: SpaceProjectSourcePage,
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
    val reading: MutableState<String?>,
    val folders: MutableState<List<ChiefEntity.SpaceFolder>>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // project.value is captured once, before the read starts, and passed next to the live
        // holder.
        val element = project.value
        // The handle comes from the captured page at run time.
        val handle = shown.handle
        // This is the same call as in SpaceProjectsLoadAction, plus a trailing handle argument.
        spaceProjectsPanelRead(
            chat, space, project, generation, loading, failure, page, folder, overview,
            message, cursor, partial, rows, codeAccess, notes, reading, folders, element,
            handle
        )
    }
}
