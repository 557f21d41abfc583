/*
 * Pairs one project row with the screen's shared mutable state holders, so that a caller can later
 * open the projects panel for that row with one suspending call. The call gets the same holder
 * objects this instance was given, so any writes made through them show up in the state the rest
 * of the screen reads.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonElement

internal class SpaceProjectsOpenAction(
    private val row: JsonElement,
    private val folders: MutableState<List<JsonElement>?>,
    private val chat: ChatModel,
    private val space: String,
    private val project: MutableState<JsonElement?>,
    private val generation: MutableState<Long>,
    private val reading: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val failure: MutableState<String?>,
    private val page: MutableState<String?>,
    private val folder: MutableState<String?>,
    private val overview: MutableState<String?>,
    private val message: MutableState<String?>,
    private val cursor: MutableState<String?>,
    private val partial: MutableState<Boolean?>,
    private val rows: MutableState<List<JsonElement>?>,
    private val codeAccess: MutableState<JsonElement?>,
    private val notes: MutableState<List<JsonElement>?>,
) {
    /**
     * This adds no logic of its own and must run in a coroutine because it suspends.
     */
    suspend fun open() {
        // Arguments are passed by position with row last, while the constructor takes it first.
        // Keep this order in step with openSpaceProjectsPanel's parameters: several of them share
        // the type MutableState<String?>, so a swap would still compile.
        openSpaceProjectsPanel(
            folders,
            chat,
            space,
            project,
            generation,
            reading,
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
            row,
        )
    }
}
