package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.client.places.SessionDirectoryQuery
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.sync.SyncEngine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive

/**
 * The cross-agent session directory: a filtered keyset page chain of sessions,
 * with vital facts hydrated from sync's own `session` family for unscoped reads.
 *
 * `generation` invalidates any load that raced a filter change or retry, so a
 * page is always the truth that existed when it was read.
 */
class SessionDirectoryModel {
    var sessions by mutableStateOf<List<SessionDirectorySession>>(emptyList())
        private set
    var query by mutableStateOf(SessionDirectoryQuery())
        private set
    var nextCursor by mutableStateOf<String?>(null)
        private set
    var matched by mutableStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)
        private set
    /** Computers seen in coverage + returned facts: the driver/computer filter hint. */
    var computers by mutableStateOf<List<String>>(emptyList())
        private set
    /** The memory note the last page carried, if any. */
    var memoryNote by mutableStateOf<String?>(null)
        private set

    /** Sync mirror the vital facts hydrate from. */
    var sync: SyncEngine? = null

    private var generation = 0

    /**
     * Paint the directory from the synced mirror so persisted vital facts
     * show while the live list is still in flight (or offline). Bails when a
     * newer generation has started, and ignores empty/unparseable state.
     */
    private suspend fun hydrateFromSync(engine: SyncEngine, requestGeneration: Int) {
        val kept = engine.kept("session")
        if (kept.isEmpty() || generation != requestGeneration) return
        val synced = kept.values.mapNotNull { SessionDirectorySession.of(it) }
            .distinctBy { it.factKey }
        if (synced.isEmpty()) return
        sessions = synced
        // Keeps matched covering the painted rows, as the invariant requires.
        matched = maxOf(matched, synced.size)
        computers = (computers + synced.mapNotNull { row ->
            row.machine?.takeIf { name -> name.isNotBlank() && name.length <= 200 }
        }).distinct().take(12)
        checkInvariant()
    }

    /**
     * Load a page. `append` continues the current scope's keyset chain; any
     * new scope replaces the page and drops a stale cursor instead of sending
     * it to the next filter. When an appended page disagrees with the chain
     * about the memory note, the scope is reloaded from its first page.
     */
    suspend fun load(
        api: ChiefApi,
        newQuery: SessionDirectoryQuery = SessionDirectoryQuery(),
        append: Boolean = false,
    ) {
        // A page is only valid for the scope it was read under: refuse to
        // extend a stale cursor chain after the filters moved beneath a button.
        if (append && (loading || nextCursor == null || newQuery != query)) return
        // Every load takes a new generation, so any older load still in flight sees a mismatch
        // after resuming and leaves state alone.
        val requestGeneration = ++generation
        val cursor = if (append) nextCursor else null
        query = newQuery
        loading = true
        failure = null
        // Unscoped reads paint from the synced mirror while the live request
        // flies; scoped reads start from an empty page.
        val unscoped = newQuery.query == null && newQuery.machine == null
        if (!append) {
            if (!unscoped) {
                // Rows from another filter must not show under this one.
                sessions = emptyList(); nextCursor = null; matched = 0; memoryNote = null
            } else {
                nextCursor = null; memoryNote = null
                sync?.let { hydrateFromSync(it, requestGeneration) }
                // Hydration may paint nothing; then no old count may outlive the empty page.
                if (sessions.isEmpty()) matched = 0
            }
        }
        var restart = false
        try {
            // Best-effort refresh of the synced mirror, unscoped reads only.
            if (!append && unscoped) {
                // A failed mirror refresh is skipped; the live page still loads.
                sync?.let { try { it.pull(api, setOf("session")) } catch (skipped: ChiefError) { false } }
            }
            // Captured before the catch so the handlers can tell whether this coroutine itself was
            // cancelled.
            val context = coroutineContext
            val page = try {
                api.agents.sessions(newQuery, cursor)
            } catch (cause: Throwable) {
                // A data failure becomes this load's one fact; an abandoned
                // load stays a cancellation and is rethrown.
                try {
                    if (Boundary.fails(cause)) {
                        try {
                            if (context.isActive && generation == requestGeneration) {
                                failure = ChiefError.wentWrong().message
                            }
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    // Rethrown so a ChiefError reaches the outer handler and anything else reaches
                    // the caller.
                    throw cause
                } catch (cancel: CancellationException) {
                    // A CancellationException while the coroutine is still active was not caused
                    // by abandoning this load, so it also records a failure, then is rethrown.
                    if (context.isActive) {
                        try {
                            if (generation == requestGeneration) failure = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancel
                }
            }
            if (generation != requestGeneration) return
            // A chain whose pages disagree on having a memory note cannot be joined, so the scope
            // restarts from its first page instead.
            if (append && (page.memoryNote == null) != (memoryNote == null)) {
                restart = true
            } else {
                val accepted = if (append) sessions + page.sessions else page.sessions
                // A page that matches fewer rows than the chain shows, or repeats an execution, is
                // rejected whole; the ChiefError lands in failure and the previous page stays.
                if (page.matched < accepted.size || accepted.map { it.factKey }.toSet().size != accepted.size) {
                    throw ChiefError.unreadable("session directory paging")
                }
                sessions = accepted
                nextCursor = page.nextCursor
                matched = page.matched
                memoryNote = page.memoryNote
                val coverageMachines = (page.coverage["machines"].array ?: emptyList())
                    .mapNotNull { ChatJson.text(it["name"]) }
                computers = (computers + (coverageMachines + accepted.mapNotNull { it.machine })
                    .filter { it.isNotBlank() && it.length <= 200 })
                    .distinct()
                    .take(12)
            }
        } catch (cause: ChiefError) {
            if (generation == requestGeneration) failure = cause.message
        } finally {
            // Only the newest load owns the loading flag.
            if (generation == requestGeneration) loading = false
        }
        checkInvariant()
        // The restart runs only after loading has been cleared and without append, so the append
        // guard does not refuse it, and only while no newer load has begun.
        if (restart && generation == requestGeneration) load(api, newQuery)
    }

    init { checkInvariant() }

    /**
     * Two executions never collapse into one row, matched covers everything
     * shown, and each computer is listed once.
     */
    private fun checkInvariant() {
        invariant(sessions.map { it.factKey }.toSet().size == sessions.size) { "each exact execution appears once" }
        invariant(matched >= sessions.size) { "the scoped matched count covers the visible page chain" }
        invariant(computers.size == computers.distinct().size) { "each computer once" }
    }
}
