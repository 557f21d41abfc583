package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A local folder source: its copies, what was set aside, and its history. */
class LocalSource(
    /** The source id, lowercase. */
    val id: String,
    /** The kind of source; "folder" when not given. */
    val kind: String,
    /** The folder name. */
    val name: String,
    /** A short description; "Folder" when not given. */
    val what: String,
    /** The original place. */
    val home: SourcePlace,
    /** Every copy; at most one per place. */
    val copies: List<SourceCopy>,
    /** Copies that are gone, none for a place that still has a copy. */
    val gone: List<SourceGone>,
    /** Recent moves or renames; at most one can still be undone. */
    val moves: List<SourceMove>,
    /** Recent merges; at most one can still be undone. */
    val merges: List<SourceMerge>,
    /** How many copies are not current. */
    val behind: Int,
    /** The source's status line. */
    val line: String,
    /** Status words for the source. */
    val status: StatusWords,
) {
    /**
     * of() already keeps these rules by dropping duplicate copies and clearing every undoable flag
     * after the first entry.
     */
    init {
        // One place can be here only once: two copies cannot share a place.
        pre(copies.map { it.connectorInstanceId }.toSet().size == copies.size
            && moves.count { it.undoable } <= 1
            && merges.count { it.undoable } <= 1
        ) { "each copy once, and at most one move and one merge to undo" }
    }

    /** True when this source has a copy or a gone entry on that device. */
    fun isOn(deviceId: String): Boolean {
        // Only the argument is lowercased, so stored device ids must already be lowercase to
        // match.
        val id = deviceId.lowercase()
        return copies.any { it.deviceId == id } || gone.any { it.deviceId == id }
    }

    companion object {
        /** Read a payload; null when the id, name, home or line can't be read. */
        fun of(value: JsonElement): LocalSource? {
            // Ids that fail the UUID check drop the payload. Accepted ids are stored lowercase.
            val id = OverviewRead.id(value["id"])?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            val name = OverviewRead.words(value["name"], 200) ?: return null
            val home = SourcePlace.of(value["home"]) ?: return null
            val line = OverviewRead.words(value["line"], 2000) ?: return null
            // At most 64 entries are read. Unreadable ones are skipped, and a repeated place keeps
            // its first copy.
            val copies = (value["copies"].array ?: emptyList())
                .take(64)
                .mapNotNull { SourceCopy.of(it) }
                .distinctBy { it.connectorInstanceId }
            val moves = (value["moves"].array ?: emptyList())
                .take(20)
                .mapNotNull { SourceMove.of(it) }
                .distinctBy { it.id }
            // Undoable flags [true, true, false] become [true, false, false], and [false, true]
            // becomes [false, false].
            val safeMoves = moves.mapIndexed { index, move ->
                if (index == 0 || !move.undoable) {
                    move
                } else {
                    // Only the first entry can stay undoable.
                    SourceMove(move.id, move.at, move.from, move.to, move.undoes, move.words, undoable = false)
                }
            }
            // Holds connector instance ids, not device ids, and matches gone entries by the same
            // key.
            val currentDevices = copies.map { it.connectorInstanceId }.toSet()
            val gone = (value["gone"].array ?: emptyList())
                .take(64)
                .mapNotNull { SourceGone.of(it) }
                .distinctBy { it.connectorInstanceId }
                // Drop gone entries for places that still have a copy.
                .filter { it.connectorInstanceId !in currentDevices }
            val merges = (value["merges"].array ?: emptyList())
                .take(20)
                .mapNotNull { SourceMerge.of(it) }
                .distinctBy { it.id }
            val safeMerges = merges.mapIndexed { index, merge ->
                if (index == 0 || !merge.undoable) merge else SourceMerge(merge.id, merge.words, undoable = false)
            }
            // A given behind count wins even when it disagrees with the copies. A negative count
            // becomes 0. With no count and 3 copies where 1 is not current, behind is 1.
            return LocalSource(
                id = id.lowercase(),
                kind = OverviewRead.words(value["kind"], 40) ?: "folder",
                name = name,
                what = OverviewRead.words(value["what"], 80) ?: "Folder",
                home = home,
                copies = copies,
                gone = gone,
                moves = safeMoves,
                merges = safeMerges,
                // A count that does not arrive is derived from the copies shown.
                behind = maxOf(0, value["behind"].int ?: copies.count { !it.current }),
                line = line,
                status = StatusWords.of(value["status"]),
            )
        }
    }
}
