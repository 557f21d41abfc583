package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A copy offered to move home, with what the server said about that move. */
class SourceHomeMove(
    val source: LocalSource,
    /** The move's own fields; null when they are missing or can't be read. */
    val move: SourceMove?,
    val said: String,
) {
    companion object {
        fun of(value: JsonElement): SourceHomeMove? {
            // A missing or unreadable source or said text drops the whole offer.
            val source = LocalSource.of(value["source"] ?: return null) ?: return null
            val said = OverviewRead.words(value["said"], 2000) ?: return null
            // The move is optional. If it is not an object or can't be read, the offer stays with
            // a null move.
            val move = (value["move"] as? JsonObject)?.let { SourceMove.of(it) }
            return SourceHomeMove(source, move, said)
        }
    }
}
