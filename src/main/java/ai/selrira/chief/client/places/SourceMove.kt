package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import kotlinx.serialization.json.JsonElement

/** One move of a source from one place to another. The words are the server's. */
class SourceMove(
    val id: String,
    val at: String,
    val from: SourcePlace,
    val to: SourcePlace,
    /** Id of the earlier move this one undid, when it is an undo. */
    val undoes: String?,
    val words: String,
    val undoable: Boolean,
) {
    companion object {
        fun of(value: JsonElement): SourceMove? {
            val id = OverviewRead.id(value["id"])?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            // Both ends must read as places. A move missing either end is dropped.
            val from = SourcePlace.of(value["from"]) ?: return null
            val to = SourcePlace.of(value["to"]) ?: return null
            val words = OverviewRead.words(value["words"], 400) ?: return null
            // When at is missing it becomes an empty string. The undoes id is taken with no UUID
            // check, unlike id. Undoable needs a literal true.
            return SourceMove(
                id = id.lowercase(),
                at = OverviewRead.words(value["at"], 40) ?: "",
                from = from, to = to,
                undoes = OverviewRead.id(value["undoes"])?.lowercase(),
                words = words,
                undoable = value["undoable"].bool == true,
            )
        }
    }
}
