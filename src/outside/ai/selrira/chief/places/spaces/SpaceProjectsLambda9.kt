/*
 * Packs a plain () -> Unit callback. It carries a CoroutineScope, a JsonElement and the panel
 * state holders, and hands them all to spaceProjectsLambda9 when called. Unlike the suspend
 * actions beside it, this one cannot suspend itself, so the captured scope is what it receives for
 * any coroutine work.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * element is fixed at construction. If project changes before the callback runs, element can
 * differ from project.value.
 */
internal class SpaceProjectsLambda9(
    val scope: CoroutineScope,
    val element: JsonElement?,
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
) : () -> Unit {
    /**
     * Order matches the constructor, with scope and element first. Reordering either list without
     * the other would shuffle same-typed state holders silently.
     */
    override fun invoke() = spaceProjectsLambda9(
        scope, element, folders, chat, space, project, generation, reading, loading, failure,
        page, folder, overview, message, cursor, partial, rows, codeAccess, notes
    )
}
