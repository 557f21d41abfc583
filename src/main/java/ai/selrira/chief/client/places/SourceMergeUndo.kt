package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** A merge offered to undo, with what the server said about undoing it. */
class SourceMergeUndo(
    val source: LocalSource,
    val said: String,
) {
    companion object {
        fun of(value: JsonElement): SourceMergeUndo? {
            // Both the source and the said text are required. Without either, the offer is dropped
            // rather than kept half-filled.
            val source = LocalSource.of(value["source"] ?: return null) ?: return null
            val said = OverviewRead.words(value["said"], 2000) ?: return null
            return SourceMergeUndo(source, said)
        }
    }
}
