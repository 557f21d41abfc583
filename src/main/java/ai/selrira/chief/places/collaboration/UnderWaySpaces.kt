package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.SpaceSummary
import ai.selrira.chief.client.places.collaborationOverlaps
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.places.collaboration.UnderWaySpaces.Read
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.long
import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.CollaborationScope
import ai.selrira.chief.client.places.SpaceBoardPage
import ai.selrira.chief.client.places.collaboration
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.sync.SyncEngine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject

/**
 * 86,400,000 ms, the age limit for inactive work to still count as current.
 */
private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

/**
 * All the work under way across the spaces, section-shaped.
 *
 * Fetching is the caller's. This is only the arithmetic over what came back.
 */
internal fun everythingUnderWay(
    spaces: List<SpaceSummary>,
    reads: Map<String, Read>,
    /** The fleet's own register. */
    fleet: List<CollaborationParticipant>,
    epochMillis: Long,
): UnderWayEverything {
    // Only the first 24 spaces are read; the rest are reported as unread.
    val reporting = spaces.take(24)
    // Spaces that came back with a read at all.
    val answered = reporting.mapNotNull { place -> reads[place.id]?.let { place to it } }
    // Only Rows reads carry register rows; NotOpen and Unavailable add none.
    val rowsRead = answered.flatMap { (_, read) -> (read as? Read.Rows)?.rows.orEmpty() }
    // The viewer's own work, from the fleet and from every space read.
    val own = (fleet + rowsRead).filter { it.viewerOwnsContext }
    // Active work counts if described or holding resources; inactive work only if described and
    // under a day old, with unknown age treated as too old.
    val isCurrent = { work: CollaborationParticipant ->
        if (work.active(epochMillis)) work.described || work.resources.isNotEmpty()
        else work.described && (work.ageMillis(epochMillis) ?: Long.MAX_VALUE) < DAY_MILLIS
    }
    val honest = ArrayList<UnderWaySection>()
    val quiet = ArrayList<Pair<String, String>>()
    answered.forEach { (place, read) ->
        when (read) {
            // Not open gives neither a section nor a quiet entry, though it still counts as
            // answered.
            Read.NotOpen -> {}
            Read.Unavailable -> honest += UnderWaySection(place.id, place.name, emptyList(), emptyList(), emptyList(), false, emptyMap())
            is Read.Rows -> {
                val items = read.board?.items.orEmpty()
                // The viewer's rows are dropped here because `own` already holds them, so each
                // enters the profiles once.
                val worked = read.rows.filter { !it.viewerOwnsContext }
                // Overlaps are measured against the viewer's own work as well.
                val profiles = worked + own
                val waves = collaborationOverlaps(profiles) { it.resources }
                // Register rows with no board card that are still current, newest first.
                val current = UnderWayWords.newestFirst(
                    read.rows.filter { it.boardItem == null && isCurrent(it) },
                    epochMillis,
                )
                val overlaps = read.rows.mapNotNull { row ->
                    waves[row.id]?.let { UnderWayWords.alsoInYourWork(it) }?.let { label ->
                        // Keyed by the row's board card, or by the row itself when it has none.
                        val key = row.boardItem?.id?.lowercase()
                            ?: "work:${row.id}"
                        key to label
                    }
                }.toMap()
                // An empty board counts as having no unfinished cards, so the space goes quiet
                // unless it has current rows.
                if (items.none { it.state != "done" } && current.isEmpty()) {
                    quiet += place.id to place.name
                } else {
                    honest += UnderWaySection(
                        place.id,
                        place.name,
                        items.filter { it.state == "needs_person" || it.state == "asking" },
                        items.filter { it.state == "held" },
                        current,
                        true,
                        overlaps,
                        read.repositories,
                        read.older,
                    )
                }
            }
        }
    }
    val everything = UnderWayEverything(
        honest,
        quiet,
        // spaces beyond the read limit
        spaces.size - reporting.size,
        // every space read came back with an answer
        answered.size == reporting.size,
        honest.sumOf { it.working(epochMillis) },
        honest.sumOf { section -> section.waiting.count { it.waitsOnYou } },
        // sections with any work under way
        honest.count { it.working(epochMillis) > 0 },
    )
    // Not-open spaces land in neither list, so the sum can fall short of the spaces read.
    check(
        ContractKind.POSTCONDITION,
        everything.sections.size + everything.quiet.size <= reporting.size && everything.unread >= 0,
    ) { "each space counted once" }
    return everything
}

/**
 * Collaboration in what is under way, across every space the workspace has: chat, board and
 * repositories, read per space.
 */
internal class UnderWaySpaces {

    /**
     * One space's readings, or the reason there are none.
     */
    sealed class Read {
        data object Unavailable : Read()
        data object NotOpen : Read()
        data class Rows(
            val rows: List<CollaborationParticipant>,
            val complete: Boolean = true,
            /** The board's revision and items, or `null` when there is none to show. */
            val board: SpaceBoardPage? = null,
            /** Repositories of the space; a transient error keeps the last ones read. */
            val repositories: List<String> = emptyList(),
            /** Whether the server holds more chat than came back. */
            val older: Boolean = false,
        ) : Read() {
            /**
             * Rows are equal when all five fields match; hashCode below must take the same fields.
             */
            override fun equals(other: Any?): Boolean =
                this === other || other is Rows &&
                    rows == other.rows && complete == other.complete &&
                    board == other.board &&
                    repositories == other.repositories &&
                    older == other.older
            override fun hashCode() =
                (((rows.hashCode() * 31 + complete.hashCode()) * 31 + (board?.hashCode() ?: 0)) * 31 +
                    repositories.hashCode()) * 31 + older.hashCode()
        }
    }

    /**
     * Held in Compose state; always assign a new map, never change one in place.
     */
    var reads: Map<String, Read> by mutableStateOf(emptyMap())

    /** Each space's conversation id, as the last read found it. */
    val conversations = mutableMapOf<String, String>()
    /**
     * Without an engine no projection boards are used and each board is read per space.
     */
    var sync: SyncEngine? = null

    init {
        checkInvariant()
    }

    /**
     * Board pages of [spaceIds] from the sync engine's kept board_item rows: the `__board:<space>`
     * row carries revision and personal flag, the `<space>:` rows carry the items.
     */
    suspend fun syncedBoards(
        engine: SyncEngine,
        spaceIds: Set<String>,
    ): Map<String, SpaceBoardPage> {
        val kept = engine.kept("board_item")
        if (kept.isEmpty()) return emptyMap()
        return buildMap {
            for (id in spaceIds) {
                val revision = kept["__board:$id"] as JsonObject?
                val trackedPrefix = "$id:"
                val items = kept
                    .entries
                    .filter { it.key.startsWith(trackedPrefix) }
                    .mapNotNull { BoardItem.of(it.value) }
                    .distinctBy { it.id }
                // A space with neither row gets no page, so readOne reads its board from the
                // server instead.
                if (revision != null || items.isNotEmpty()) {
                    // A missing or negative revision counts as 0.
                    val marked = (revision?.get("revision")).long?.takeIf { it >= 0L } ?: 0L
                    val personal = (revision?.get("personal")).bool == true
                    put(
                        id,
                        SpaceBoardPage(
                            revision = marked,
                            items = items,
                            spaceId = id,
                            personal = personal,
                        ),
                    )
                }
            }
        }
    }

    /** Reads every visible space, four at a time, one failure degrading only its own rows. */
    suspend fun readAll(api: ChiefApi, spaces: List<SpaceSummary>) {
        // Matches the bound in checkInvariant: reads and conversations are cut to these spaces
        // below, so neither can exceed 24.
        pre(spaces.size <= 24) { "a bounded round of reads" }
        val visible = spaces.map { it.id }.toSet()
        reads = reads.filterKeys { it in visible }
        conversations.keys.retainAll(visible)
        val projection = sync
        var boards = projection?.let { syncedBoards(it, visible) } ?: emptyMap()
        // Spaces not read yet show their projection board right away.
        val optimistic = boards
            .filter { (space, _) -> space !in reads }
            .mapValues { Read.Rows(emptyList(), complete = false, board = it.value) }
        if (optimistic.isNotEmpty()) {
            reads = reads + optimistic
        }
        // A board-only pull refreshes the projection; a failed pull keeps the boards already taken.
        if (projection != null && (try { projection.pull(api, setOf("board_item")) } catch (e: ChiefError) { false })) {
            // Only a successful pull re-reads the projection; otherwise the boards taken before
            // the pull are passed on.
            boards = syncedBoards(projection, visible)
        }
        val semaphore = Semaphore(4)
        try {
            // A child failure cancels the other reads and rethrows here; ChiefError never gets
            // this far, since readOne turns it into a Read.
            coroutineScope {
                for (space in spaces) {
                    launch {
                        semaphore.withPermit {
                            val read = readOne(api, space.id, space.collaborationId, boards[space.id])
                            // Reads land one space at a time as each finishes, and the whole map
                            // is replaced each time so state observers see the change.
                            reads = reads + (space.id to read)
                            checkInvariant()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Spaces without a read yet are marked unavailable before the failure goes on.
            if (Boundary.fails(e)) {
                try {
                    // Map plus lets the right side win, so spaces already read keep their rows and
                    // only the rest become Unavailable.
                    reads = visible.associateWith<String, Read> { Read.Unavailable } + reads
                } catch (e1: Throwable) {
                    // Failures that Boundary.contains are dropped here so that e, not the marking
                    // failure, is rethrown.
                    if (!Boundary.contains(e1)) throw e1
                }
            }
            throw e
        }
    }

    /** Drops what was read for the space [audience] addresses, so the next round reads it again. */
    fun forget(audience: CollaborationScope) {
        val shared = (audience as? CollaborationScope.Space)?.sharedId ?: return
        val spaces = conversations.filterValues { it.equals(shared, ignoreCase = true) }.keys
        reads = reads - spaces
    }

    /** The scope a space's collaboration is addressed to, as the latest read found it. */
    fun audience(spaceId: String): CollaborationScope? = conversations[spaceId]?.let(CollaborationScope::Space)

    suspend fun readOne(
        api: ChiefApi,
        spaceId: String,
        collaborationId: String?,
        knownPage: SpaceBoardPage?,
    ): Read = try {
        // Without a known conversation the space itself is read; only a UUID conversation of a
        // space we are in is taken.
        val conversationId = when {
            // A given collaboration id is taken as is, with no UUID check or lowercasing.
            collaborationId != null -> collaborationId
            else -> conversations[spaceId] ?: run {
                val current = api.spaces.space(spaceId)
                // Kept lowercase; a missing, non-UUID or not-joined conversation returns NotOpen
                // from readOne and caches nothing.
                val minted = current.conversationId?.takeIf { current.inSpace && ChatApi.isUuid(it) }?.lowercase()
                minted ?: return Read.NotOpen
            }
        }
        // Cached so the next read skips the space lookup; any ChiefError below drops it again.
        conversations[spaceId] = conversationId
        val previousRows = reads[spaceId] as? Read.Rows
        // A board from the projection is used as is; otherwise the board is read, and a
        // transient failure keeps the last board.
        val board = knownPage ?: try {
            api.spaces.board.list(spaceId)
        } catch (e: ChiefError) {
            // A non-transient failure leaves the space with no board.
            if (e.isTransient) previousRows?.board else null
        }
        val repositories = try {
            api.collaboration.repositories(spaceId)
        } catch (e: ChiefError) {
            if (e.isTransient) previousRows?.repositories ?: emptyList() else emptyList()
        }
        val snapshot = api.collaboration.snapshot(CollaborationScope.Space(conversationId))
        if (snapshot != null) {
            Read.Rows(snapshot.rows, snapshot.complete, board, repositories, snapshot.older)
        } else {
            // A null snapshot gives no rows even when board and repositories were read.
            Read.Unavailable
        }
    } catch (e: ChiefError) {
        conversations.remove(spaceId)
        // Not found or not allowed closes the space; a transient error keeps the last rows.
        when {
            e.code == ChiefError.Code.NOT_FOUND || e.code == ChiefError.Code.NOT_ALLOWED -> Read.NotOpen
            // The kept rows carry the board and repositories of that earlier read.
            e.isTransient -> reads[spaceId] as? Read.Rows ?: Read.Unavailable
            else -> Read.Unavailable
        }
    }

    fun checkInvariant() {
        invariant(reads.size <= 24 && conversations.size <= 24) { "bounded reads of spaces" }
    }
}
