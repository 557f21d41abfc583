package ai.selrira.chief.places.stream

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.StreamEvent
import ai.selrira.chief.client.places.StreamFilter
import ai.selrira.chief.client.places.StreamPage
import ai.selrira.chief.client.places.stream
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.shell.PlaceCounts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The Stream: one owner for the whole stream state of a surface.
 *
 * A first page load, a follow loop that long-polls from the opaque cursor with
 * backoff on failure, and paging of earlier rows. The follow loop ends only on
 * a session-ending failure, on epoch drift, on cancellation, or when no cursor
 * is left.
 *
 * A 409 `snapshot_required` (or an invalid-input answer) on a polled cursor
 * drops the cursor and loads the first page again, once; after that it backs
 * off like any other failure until a healthy page resets the allowance.
 */
class StreamFeed {
    sealed class Phase {
        object Idle : Phase()
        object Loading : Phase()
        object Loaded : Phase()
        class Failed(val error: ChiefError) : Phase()
    }

    // Observable state.
    var phase: Phase by mutableStateOf(Phase.Idle)
        private set

    var events: List<StreamEvent> by mutableStateOf(emptyList())
        private set

    /** A reload failed while the earlier rows are still shown. */
    var refreshFailure: ChiefError? by mutableStateOf(null)
        private set

    /** Opaque older-window cursor; null once the server says there is no more. */
    var earlier: String? by mutableStateOf(null)
        private set

    var loadingEarlier: Boolean by mutableStateOf(false)
        private set

    var earlierFailure: ChiefError? by mutableStateOf(null)
        private set

    /** Opaque cursor the follow loop polls from. */
    var following: String? by mutableStateOf(null)
        private set

    var liveFailure: ChiefError? by mutableStateOf(null)
        private set

    var viewer: StreamViewer? by mutableStateOf(null)
        private set

    /** Detail and limit reads per chosen event id. */
    var details: Map<String, StreamDetailRead> by mutableStateOf(emptyMap())
        private set

    /** Cap-revoke outcomes per cap id (sending and revoked caps are never sent again). */
    var revokes: Map<String, StreamRevoke> by mutableStateOf(emptyMap())
        private set

    var chip: StreamChip by mutableStateOf(StreamChip.ALL)
    var scope: StreamScope? by mutableStateOf(null)
        private set

    /** Which row is focused. */
    var chosen: String? by mutableStateOf(null)

    /** Whether a screen is showing the stream. */
    private var showing = false

    var generation by mutableIntStateOf(0)
        private set

    /** Bumped by reset and by a scope change: results of older in-flight work are dropped. */
    private var epoch = 0L

    // Shell counter for unread stream events.
    private var counts: PlaceCounts? = null

    init {
        checkInvariant()
    }

    /** Links the shell's counter. */
    fun setCounts(counts: PlaceCounts?) {
        this.counts = counts
    }

    /** A screen shows (or stops showing) the stream; showing marks the latest seen. */
    fun setShowing(showing: Boolean) {
        this.showing = showing
        if (showing) markSeen()
    }

    /** Filtered by the chip; waiting rows are left out. */
    val shownEvents: List<StreamEvent>
        get() = events
            .filter { !it.isWaiting && chip.shows(it, viewer) }

    val chosenEvent: StreamEvent?
        get() = chosen?.let { id -> events.firstOrNull { it.id == id } }

    /** Resets every field; results of work started before are dropped. */
    fun reset() {
        // Bumped first so every in-flight call sees the drift when it resumes.
        epoch++
        events = emptyList()
        phase = Phase.Idle
        following = null
        liveFailure = null
        earlier = null
        loadingEarlier = false
        earlierFailure = null
        refreshFailure = null
        viewer = null
        details = emptyMap()
        revokes = emptyMap()
        chip = StreamChip.ALL
        scope = null
        chosen = null
        showing = false
        // Makes the host load again for the cleared state.
        generation += 1
        checkInvariant()
    }

    /** Loads the first page, and the viewer while it is still unknown. */
    suspend fun load(api: ChiefApi) {
        val epoch = this.epoch
        // Loading shows only when there are no rows; with rows present, a failure lands in
        // refreshFailure and the rows stay.
        if (events.isEmpty()) phase = Phase.Loading
        try {
            val filter = scope?.filter ?: StreamFilter()
            val stream = api.stream
            val needsViewer = viewer == null
            // Page and viewer are read side by side; both settle before either lands.
            val (page, found) = coroutineScope {
                val page = async { placeAttempt { stream.page(filter, limit = 50) } }
                val found = async {
                    if (needsViewer) placeAttempt { stream.viewer() } else null
                }
                page.await() to found.await()
            }
            // The epoch was captured before suspending; after a reset both results are dropped
            // together.
            if (epoch != this.epoch) return
            when (page) {
                is PlaceRead.Got -> {
                    events = page.got.events
                    earlier = page.got.cursor
                    // With no latest cursor, following falls back to the first row whose id starts
                    // with "e:" and has at most 1000 characters; if no row matches, following
                    // stays null and the follow loop returns at once.
                    following = page.got.latest
                        ?: page.got.events.firstOrNull { it.id.startsWith("e:") && it.id.length <= 1000 }?.id
                    refreshFailure = null
                    phase = Phase.Loaded
                }
                is PlaceRead.Failed -> if (events.isEmpty()) {
                    phase = Phase.Failed(page.error)
                } else {
                    refreshFailure = page.error
                }
            }
            // Null found means the viewer was already known, so it is kept.
            found?.value?.let { (role, audience) -> viewer = StreamViewer(role, audience) }
            markSeen()
            checkInvariant()
        } catch (e: Throwable) {
            // Only boundary failures are handled: the phase turns Failed only if this epoch is
            // still current and still Loading, and the original throwable is always rethrown.
            if (Boundary.fails(e)) {
                try {
                    if (epoch == this.epoch && phase is Phase.Loading) phase = Phase.Failed(ChiefError.wentWrong())
                } catch (inner: Throwable) {
                    // A failure inside the handler is swallowed only if the boundary contains it,
                    // so it never hides the original throwable.
                    if (!Boundary.contains(inner)) {
                        throw inner
                    }
                }
            }
            throw e
        }
    }

    /** Older 50-row tail; idempotent while loading, null cursor means none. */
    suspend fun loadEarlier(api: ChiefApi) {
        val cursor = earlier ?: return
        // Checked after the cursor, so a call with no cursor never flips loadingEarlier.
        if (loadingEarlier) return
        loadingEarlier = true
        earlierFailure = null
        val epoch = this.epoch
        val read = try {
            placeAttempt {
                api.stream.page(scope?.filter ?: StreamFilter(), before = cursor, limit = 50)
            }
        } finally {
            // Epoch-drift cleanup only: the live task belongs to the new epoch.
            if (epoch == this.epoch) loadingEarlier = false
        }
        if (epoch != this.epoch) return
        when (read) {
            is PlaceRead.Got -> {
                val seen = events.map { it.id }.toSet()
                // Older rows go at the end, and ids already held are skipped to keep each event
                // once.
                events = events + read.got.events.filter { it.id !in seen }
                earlier = read.got.cursor
            }
            is PlaceRead.Failed -> earlierFailure = read.error
        }
        checkInvariant()
    }

    /** Runs the follow loop inside [keepGoing]. */
    suspend fun follow(api: ChiefApi) {
        keepGoing { followed(api) }
    }

    /** Long-polls from the follow cursor until a protocol end, drift or cancellation. */
    suspend fun followed(api: ChiefApi) {
        // Doubles on each failure, capped at 30 s: 1, 2, 4, 8, 16, 30, 30 seconds.
        var backoffMs = 1_000L
        // One first-page reload after an expired cursor, until a healthy page comes back.
        var recoveredExpiry = false
        while (coroutineContext.isActive) {
            // A null cursor ends the loop. After an expiry reload whose first page fails,
            // following stays null, so the loop returns instead of polling again.
            val cursor = following ?: return
            val epoch = this.epoch
            when (
                val read = placeAttempt {
                    api.stream.follow(cursor, scope?.filter ?: StreamFilter(), 15_000, 100)
                }
            ) {
                is PlaceRead.Got -> {
                    // A page that lands after a reset belongs to a stale epoch and ends this loop.
                    if (epoch != this.epoch) return
                    liveFailure = null
                    take(read.got)
                    backoffMs = 1_000L
                    recoveredExpiry = false
                }
                is PlaceRead.Failed -> {
                    if (epoch != this.epoch) return
                    liveFailure = read.error
                    // A session-ending failure stays in liveFailure and stops the loop for good.
                    if (read.error.endsSession) return
                    val expired = (read.error.status == 409 && read.error.reason == "snapshot_required") ||
                        read.error.code == ChiefError.Code.INVALID_INPUT
                    if (expired && !recoveredExpiry) {
                        // Drop the dead cursor; the first page hands back a fresh one.
                        following = null
                        recoveredExpiry = true
                        // The reload's first page supplies the new following cursor.
                        load(api)
                    } else {
                        delay(backoffMs)
                        backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
                    }
                }
            }
        }
    }

    /** A follow page landed: unseen rows go on top in reverse page order. */
    private fun take(page: StreamPage) {
        // An empty or null cursor keeps the current one, so the loop is not ended by a page
        // without a cursor.
        if (!page.cursor.isNullOrEmpty()) following = page.cursor
        val seen = events.map { it.id }.toSet()
        val arrivals = page.events.filter { it.id !in seen }
        // No new rows means no counter change and no seen mark.
        if (arrivals.isEmpty()) return
        // Arrivals are reversed and put before the earlier rows: with rows [c, b, a] and arrivals
        // [d, e], events become [e, d, c, b, a].
        events = arrivals.reversed() + events
        // Arrivals on a showing screen are seen at once; scoped streams do not
        // feed the unread counter.
        if (showing) {
            markSeen()
        } else if (scope == null) {
            // The counter is told only about real arrivals and only on the unscoped stream.
            counts?.streamArrived(arrivals.size)
        }
        checkInvariant()
    }

    /** The latest loaded event has been seen by a showing screen. */
    fun markSeen() {
        // Scoped or hidden streams never move the seen mark.
        if (!showing || scope != null) return
        val mark = following ?: return
        counts?.streamSeen(mark)
    }

    /** Bump the generation so the host loads again. */
    fun reload() {
        generation++
        checkInvariant()
    }

    /** Install (or clear) the scope; a new scope starts the feed over. */
    fun narrow(next: StreamScope?) {
        // The same scope keeps the current rows and cursors.
        if (next == scope) return
        // Bumped first so in-flight work for the old scope sees the drift when it resumes.
        epoch++
        scope = next
        loadingEarlier = false
        details = emptyMap()
        revokes = emptyMap()
        chip = StreamChip.ALL
        chosen = null
        events = emptyList()
        earlier = null
        following = null
        phase = Phase.Idle
        generation += 1
        checkInvariant()
    }

    /** Focus one row and read its detail and cap limits together. */
    suspend fun choose(eventId: String?, api: ChiefApi) {
        chosen = eventId
        checkInvariant()
        val id = eventId ?: return
        val target = chosenEvent ?: return
        // Ids longer than 210 characters are focused but never read.
        if (target.id.length > 210) return
        // A read that is loading or already succeeded is not repeated; a failed read is tried
        // again.
        if (details[id]?.loading == true || (details[id]?.failure == null && details[id] != null)) return
        val pending = StreamDetailRead()
        val epoch = this.epoch
        details = details + (id to pending)
        val stream = api.stream
        // A cap id over 40 characters gets no limits read, so routes come back null.
        val capId = target.cap?.id?.takeIf { it.length <= 40 }
        val (read, routes) = try {
            coroutineScope {
                val read = async { placeAttempt { stream.event(target.id) } }
                val routes = async {
                    placeAttempt { capId?.let { cap -> stream.limits(cap) } }
                }
                read.await() to routes.await()
            }
        } catch (e: Throwable) {
            // Only the pending read this call started is marked failed.
            if (details[id] === pending) {
                details = details + (id to StreamDetailRead(loading = false, failure = ChiefError.wentWrong()))
            }
            throw e
        }
        // After a reset, details was already cleared, so nothing is written.
        if (epoch != this.epoch) return
        details = details + (
            id to StreamDetailRead(
                loading = false,
                read.value,
                routes.value,
                // One failure per read: if both coupled reads fail, the second
                // reason is not shown.
                failure = read.failure ?: routes.failure,
                )
        )
        checkInvariant()
    }

    /** Whole-cap revoke; sending and revoked caps are left alone. */
    suspend fun revoke(capId: String, api: ChiefApi) {
        // Uses the same 40-character bound that choose applies to cap ids.
        pre(capId.isNotEmpty() && capId.length <= 40) { "a cap is named by its id" }
        val active = revokes[capId]
        // A Failed revoke may be sent again.
        if (active is StreamRevoke.Sending || active is StreamRevoke.Revoked) return
        val epoch = this.epoch
        revokes = revokes + (capId to StreamRevoke.Sending)
        // Starts as a failure so a throw or cancellation inside the try still records Failed in
        // the finally and never leaves the cap stuck at Sending.
        var outcome: StreamRevoke = StreamRevoke.Failed(ChiefError.wentWrong())
        try {
            val read = placeAttempt { api.stream.revoke(capId) }
            outcome = when (read) {
                is PlaceRead.Got -> StreamRevoke.Revoked
                is PlaceRead.Failed -> StreamRevoke.Failed(read.error)
            }
        } finally {
            // After a reset, revokes was cleared, so the outcome is not written back.
            if (epoch == this.epoch) revokes = revokes + (capId to outcome)
        }
        checkInvariant()
    }

    private fun checkInvariant() {
        invariant(events.map { it.id }.toSet().size == events.size) { "each event once" }
        invariant(chosen?.isNotEmpty() ?: true) { "a chosen row is named" }
    }
}
