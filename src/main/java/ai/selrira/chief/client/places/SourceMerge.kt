package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import kotlinx.serialization.json.JsonElement

/** The receipt of one merge into this Space. The id is the undo's handle; the
 *  words are the server's. */
class SourceMerge(
    val id: String,
    val words: String,
    val undoable: Boolean,
) {
    companion object {
        fun of(value: JsonElement): SourceMerge? {
            // The id must be a UUID because undo uses it, and it is lowercased. Missing words drop
            // the receipt.
            val id = OverviewRead.id(value["id"])?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            val words = OverviewRead.words(value["words"], 400) ?: return null
            // Undoable is set only when the server sends true.
            return SourceMerge(
                id = id.lowercase(), words = words,
                undoable = value["undoable"].bool == true,
            )
        }
    }
}
