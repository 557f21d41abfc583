/*
 * Wraps opening one code entry. It captures the entry and the opens string beside the shared panel
 * state, then runs spaceProjectsPanelOpen when invoked with a scope. The scope itself is not
 * forwarded.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Constructor order puts entry and opens first. The call below moves them to the end, so the two
 * lists differ on purpose.
 */
internal class SpaceProjectsOpenAction(
    val entry: SpaceProjectCodeEntry,
    val opens: String,
    val folders: MutableState<List<ChiefEntity.SpaceFolder>>,
    val chat: ChatModel,
    val space: String,
    val project: MutableState<JsonElement?>,
    val generation: MutableState<Long>,
    val reading: MutableState<String?>,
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
     * entry and opens are the last two arguments here. Every other holder keeps constructor order,
     * and same-typed holders would still compile if swapped.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = spaceProjectsPanelOpen(
        folders, chat, space, project, generation, reading, loading, failure, page,
        folder, overview, message, cursor, partial, rows, codeAccess, notes, entry, opens
    )
}
