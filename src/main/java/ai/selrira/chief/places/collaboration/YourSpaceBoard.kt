package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.long
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.sync.SyncEngine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.serialization.json.JsonObject

/**
 * What Your space shows: the person's own board.
 *
 * While nothing has been read yet, a board kept by the sync engine is shown at once, before the
 * first load returns.
 */
class YourSpaceBoard {

    /** What the view is showing. */
    sealed class Read {
        /** Nothing read yet. */
        data object Unread : Read()

        /** The person's own board. */
        data class Board(val page: SpaceBoardPage) : Read() {
            init {
                pre(page.personal && page.spaceId != null) { "the person's own space, by its id" }
            }
        }

        /** No board to show: the welcoming emptiness. */
        data object Absent : Read()
    }

    var state: Read by mutableStateOf(Read.Unread)

    init { checkInvariant() }

    /** Sync engine that keeps the `board_item` kind, if any. */
    var sync: SyncEngine? = null

    /**
     * Builds the person's own board from what the sync engine keeps, or null when no own board is
     * kept.
     */
    suspend fun hydrateFromSync(engine: SyncEngine): SpaceBoardPage? {
        val items = engine.kept("board_item")
        // The own board is the kept "__board:" entry marked "personal": true; its spaceId (or, when
        // missing, its key) prefixes the keys of the board's items.
        val marker = items.entries.firstOrNull {
            // With several personal markers, the first one found wins.
            it.key.startsWith("__board:") && (it.value as JsonObject)["personal"].bool == true
        } ?: return null
        val value = marker.value as JsonObject
        // An empty or missing spaceId falls back to the key: "__board:abc" gives "abc", so items
        // keyed "abc:…" belong to this board.
        val spaceId =
            value["spaceId"].string?.takeIf { it.isNotEmpty() }
                ?: marker.key.removePrefix("__board:")
        val prefix = "$spaceId:"
        val filtered =
            items.entries
                .filter { it.key.startsWith(prefix) }
                .mapNotNull { (_, it) -> BoardItem.of(it) }
                .distinctBy { it.id }
        // A missing or negative revision reads as 0.
        val revision = value["revision"].long?.takeIf { it >= 0 } ?: 0L
        return SpaceBoardPage(revision, filtered, spaceId, personal = true)
    }

    /**
     * Reads the person's own board: what sync keeps first, then a sync pull or, failing that, the
     * direct read. A board that is not the person's own reads as [Read.Absent]; on a [ChiefError],
     * a transient one keeps the board shown and anything else reads as absent.
     */
    suspend fun read(api: ChiefApi) {
        val engine = sync
        // The kept board is shown only before anything was read, so it never replaces a state
        // already set.
        if (engine != null && state is Read.Unread) {
            val hydrated = hydrateFromSync(engine)
            if (hydrated != null) state = Read.Board(hydrated)
        }
        val viaSync =
            try {
                // A pull that returns false goes on to the direct read.
                if (engine != null && engine.pull(api, models = setOf("board_item"))) hydrateFromSync(engine) else null
            } catch (e: ChiefError) {
                // These fall back to the direct read.
                if (e.status == 404 ||
                    e.status == 400 ||
                    e.code == ChiefError.Code.UNKNOWN_TOOL
                ) {
                    null
                } else {
                    // Any other error ends the read without trying the direct read.
                    finishWithError(e)
                    return
                }
            }

        val page =
            viaSync
                ?: try {
                    try {
                        api.spaces.board.list(null)
                    } catch (e: Throwable) {
                        // On a boundary failure an unread view becomes Absent before the error is
                        // rethrown; a failure in that update is swallowed only when
                        // Boundary.contains it.
                        if (Boundary.fails(e)) {
                            try {
                                if (state is Read.Unread) state = Read.Absent
                            } catch (inner: Throwable) {
                                if (!Boundary.contains(inner)) throw inner
                            }
                        }
                        throw e
                    }
                } catch (e: ChiefError) {
                    finishWithError(e)
                    return
                }

        // Checked here because Read.Board's precondition would throw for a page that is not
        // personal or has no spaceId.
        state = if (page.personal && page.spaceId != null) Read.Board(page) else Read.Absent
        checkInvariant()
    }

    private fun finishWithError(e: ChiefError) {
        val current = state
        state =
            if (e.isTransient && current is Read.Board) current
            else Read.Absent
        checkInvariant()
    }

    fun checkInvariant() {
        invariant((state as? Read.Board)?.page?.personal ?: true) {
            "a board drawn as Your space is the person's own"
        }
    }
}
