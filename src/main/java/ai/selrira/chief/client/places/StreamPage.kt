package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.client.get

import kotlinx.serialization.json.JsonElement

/**
 * One page of the record: its events, the cursor to resume from, and the latest marker.
 */
class StreamPage(
    val events: List<StreamEvent>,
    /** The resume token. Null when absent or not 1 to 1000 characters. */
    val cursor: String?,
    /** The latest marker of the page. Null when absent or not 1 to 1000 characters. */
    val latest: String?,
) {
    companion object {
        /** Decodes chief's raw stream list: dedupe by id, preserving server order. */
        fun of(answer: JsonElement): StreamPage {
            // A missing or non-array events field is an unreadable answer, not an empty page.
            val raw = answer["events"].array
                ?: throw ChiefError.unreadable("chief_stream_list")
            val seen = mutableSetOf<String>()
            // seen.add returns false on a repeat, so only the first event per id survives, in
            // server order. Rows without an id are already gone by then.
            val rows = raw.mapNotNull(StreamEvent::of).filter { seen.add(it.id) }
            // An out-of-range cursor or latest becomes null instead of being passed back to chief.
            return StreamPage(
                events = rows,
                cursor = answer["cursor"].string?.takeIf { it.length in 1..1000 },
                latest = answer["latest"].string?.takeIf { it.length in 1..1000 },
            )
        }
    }
}
