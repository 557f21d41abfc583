/*
 * Bundles the space projects panel state so it can be run later as a suspend (CoroutineScope) ->
 * Unit. When invoked, it passes every captured holder, the chat model and the space id to
 * spaceProjectsPanelBack. The scope argument is not forwarded.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Each MutableState is held by reference. Any write that spaceProjectsPanelBack makes is therefore
 * seen by every composable reading the same holder.
 */
internal class SpaceProjectsBackAction(
    val reading: MutableState<String?>,
    val folders: MutableState<List<ChiefEntity.SpaceFolder>>,
    val chat: ChatModel,
    val space: String,
    val project: MutableState<JsonElement?>,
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
    val notes: MutableState<*>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Arguments go in constructor order. Several share a type, such as reading, folder and cursor
     * as MutableState<String?>, so a swapped pair would still compile.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = spaceProjectsPanelBack(
        reading, folders, chat, space, project, generation, loading, failure, page,
        folder, overview, message, cursor, partial, rows, codeAccess, notes
    )
}
