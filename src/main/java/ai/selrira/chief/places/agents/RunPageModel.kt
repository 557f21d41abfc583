package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AgentEffect
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.AgentsWork
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.cancel
import ai.selrira.chief.client.places.showRun
import ai.selrira.chief.client.places.undo
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The state of one run's page: its record, its trail, and the words for whatever was just
 * done.
 */
class RunPageModel(val runId: String) {

    /**
     * Moves to LOADING only on a load with no record yet, then to LOADED or FAILED; FAILED always
     * comes with a non-null failure, as checkInvariant requires.
     */
    var phase by mutableStateOf(AgentsPhase.IDLE)
        private set
    /**
     * Stays null until a load succeeds; once set, a later failed load keeps it and reports through
     * notice instead.
     */
    var detail by mutableStateOf<AgentRunDetail?>(null)
        private set
    /**
     * The newest page from load comes first, and the older pages read by moreEffects follow it; no
     * effect id appears twice.
     */
    var effects by mutableStateOf<List<AgentEffect>>(emptyList())
        private set
    /** Where the trail reads on from. */
    var effectsCursor by mutableStateOf<String?>(null)
        private set
    var failure by mutableStateOf<ChiefError?>(null)
        private set
    var notice by mutableStateOf<AgentsNotice?>(null)
        private set
    /** What each effect's undo said while this page was open, by that effect's id. */
    var undone by mutableStateOf<Map<String, AgentsNotice>>(emptyMap())
        private set
    /**
     * Holds the names of the actions in flight ("steer", "stop", "effects", or "undo:" plus an
     * effect id), so the same action cannot start twice; each name is removed in a finally block,
     * even when the call throws.
     */
    var busy by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Which load is current; a stale load drops its result. */
    private var generation = 0L

    init {
        // Checks once at construction that runId has the shape AgentsWork accepts.
        pre(AgentsWork.isRunId(runId)) { "a run is named by its id" }
        checkInvariant()
    }

    /** Reads the run's record and the newest page of its trail. */
    suspend fun load(api: ChiefApi) {
        // Each load takes a new stamp; if another load starts before this one returns, generation
        // moves past the stamp and this load's result is dropped further down.
        val stamp = generation + 1
        generation = stamp
        // A refresh of a page that already shows a record leaves phase as it is, so the page does
        // not fall back to a loading state.
        if (detail == null) phase = AgentsPhase.LOADING
        // The context is captured before the call so the handlers below can tell whether the
        // caller's own coroutine is still active.
        val context = currentCoroutineContext()
        val read = try {
            checkInvariant()
            placeAttempt { api.agentsPlace.showRun(runId) }
        } catch (cut: Throwable) {
            // A cut-off first read still ends in a failure the page can show.
            try {
                // Only a first load (phase still LOADING) that is still current, in an active
                // coroutine, turns a cut-off read into FAILED; a refresh leaves the shown record
                // alone.
                if (Boundary.fails(cut)) {
                    try {
                        if (context.isActive && stamp == generation && phase == AgentsPhase.LOADING) {
                            failure = ChiefError.wentWrong()
                            phase = AgentsPhase.FAILED
                        }
                    } catch (inner: Throwable) {
                        // An error raised while setting state is swallowed only when
                        // Boundary.contains accepts it; the original throwable is then rethrown.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // Rethrowing inside this try sends a CancellationException on to the catch below,
                // so a cancellation passes through both handlers.
                throw cut
            } catch (cancel: CancellationException) {
                // A cancellation thrown while the coroutine itself is still active still fails a
                // first load; if the caller was cancelled, state is left untouched.
                if (context.isActive) {
                    try {
                        if (stamp == generation && phase == AgentsPhase.LOADING) {
                            failure = ChiefError.wentWrong()
                            phase = AgentsPhase.FAILED
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancel
            }
        }
        // A stale load returns here without touching any state.
        if (stamp != generation) return
        when (read) {
            is PlaceRead.Got -> {
                detail = read.got
                // Effects read beyond the newest page stay, after it.
                val fresh = effects.filterNot { fresh -> read.got.effects.any { it.id == fresh.id } }
                effects = read.got.effects + fresh
                // The cursor is reset only when nothing beyond the newest page is held; otherwise
                // the current cursor already points past the older pages kept in fresh.
                if (fresh.isEmpty()) effectsCursor = read.got.effectsCursor
                failure = null
                phase = AgentsPhase.LOADED
            }
            is PlaceRead.Failed -> {
                // Without a record the page fails; with one, the error becomes a notice and the
                // old record stays shown.
                if (detail == null) { failure = read.error; phase = AgentsPhase.FAILED }
                else notice = AgentsNotice(read.error.message, false)
            }
        }
        checkInvariant()
    }

    /** Say something to the run's own agent, read off its record. */
    suspend fun steer(words: String, api: ChiefApi) {
        pre(words.isNotBlank()) { "words to steer it with" }
        // Returns quietly when there is no record yet or when the run's agent does not start with
        // "@".
        val agent = detail?.run?.agent?.takeIf { it.startsWith("@") } ?: return
        if ("steer" in busy) return
        busy += "steer"
        // Clears the previous notice so that this send's outcome replaces it.
        notice = null
        val read = try {
            checkInvariant()
            val context = currentCoroutineContext()
            try {
                // Every call passes a new random UUID string as the last argument to tell.
                placeAttempt { api.agentsPlace.tell(agent, words, UUID.randomUUID().toString()) }
            } catch (cut: Throwable) {
                // A cut-off send leaves a notice, unless the caller has gone.
                try {
                    if (Boundary.fails(cut)) {
                        try {
                            if (context.isActive) notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cut
                } catch (cancel: CancellationException) {
                    if (context.isActive) {
                        try {
                            notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancel
                }
            }
        } finally { busy -= "steer" }
        notice = when (read) {
            is PlaceRead.Got -> when (read.got["delivery"].string) {
                "delivered_to_live_cycle" ->
                    AgentsNotice("Sent to $agent's running run. It reads this between steps.", true)
                else ->
                    AgentsNotice("Sent to $agent. The run had ended, so it reads this in its next run.", true)
            }
            is PlaceRead.Failed -> AgentsNotice(read.error.message, false)
        }
        checkInvariant()
    }

    /** Stop this run, then read it and the agents list again. */
    suspend fun stop(api: ChiefApi, model: AgentsModel) {
        val run = detail?.run ?: return
        // Only an open run can be stopped, and only one stop runs at a time.
        if (!run.isOpen || "stop" in busy) return
        busy += "stop"
        notice = null
        val cancelled = try {
            checkInvariant()
            val context = currentCoroutineContext()
            try {
                placeAttempt {
                    api.agentsPlace.cancel(run.id, "Stopped from the Chief app")
                }
            } catch (cut: Throwable) {
                // A cut-off stop leaves a notice, unless the caller has gone.
                try {
                    if (Boundary.fails(cut)) {
                        try {
                            if (context.isActive) notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cut
                } catch (cancel: CancellationException) {
                    if (context.isActive) {
                        try {
                            notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancel
                }
            }
        } finally { busy -= "stop" }
        when (cancelled) {
            is PlaceRead.Got -> {
                // The stopped notice is set before the reloads, so a failed reload, which happens
                // with a record already shown, replaces it with that load's error message.
                notice = AgentsNotice(AgentsWords.stopped(run, null), true)
                // This page is read again first, then the agents list.
                load(api)
                model.load(api)
            }
            is PlaceRead.Failed -> notice = AgentsNotice(cancelled.error.message, false)
        }
        checkInvariant()
    }

    /** Undo what one of its effects did, through the effect's undo id. */
    suspend fun undo(effect: AgentEffect, api: ChiefApi) {
        pre(effect.undoId != null) { "only an effect with an inverse is undone" }
        val token = effect.undoId ?: return
        // The key is per effect, so undos of different effects can run side by side while a second
        // undo of the same effect is ignored.
        val key = "undo:${effect.id}"
        if (key in busy) return
        busy += key
        // The effect's earlier outcome is cleared so an old result is not shown during a retry.
        undone -= effect.id
        val reverted = try {
            checkInvariant()
            val context = currentCoroutineContext()
            try {
                placeAttempt { api.agentsPlace.undo(token) }
            } catch (cut: Throwable) {
                // A cut-off undo leaves a notice on the effect, unless the caller has gone.
                try {
                    if (Boundary.fails(cut)) {
                        try {
                            if (context.isActive) undone += effect.id to cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cut
                } catch (cancel: CancellationException) {
                    if (context.isActive) {
                        try {
                            undone += effect.id to cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancel
                }
            }
        } finally { busy -= key }
        when (reverted) {
            is PlaceRead.Got -> {
                val said = AgentsPlaceApi.words(reverted.got.note)
                undone += effect.id to if (reverted.got.reversed)
                    // With note words "removed the label" this gives "Undone. Removed the label.";
                    // words already ending in "." get no second period, and with no words the
                    // notice is just "Undone.".
                    AgentsNotice("Undone.${said?.let { " ${it.replaceFirstChar { c -> c.uppercase() }}${if (it.endsWith(".")) "" else "."}" } ?: ""}", true)
                else
                    AgentsNotice(said ?: "Chief couldn't undo this.", false)
                // The run is read again after every answer from the server, even one that says the
                // undo did not happen.
                load(api)
                checkInvariant()
            }
            is PlaceRead.Failed -> {
                undone += effect.id to AgentsNotice(reverted.error.message, false)
                checkInvariant()
            }
        }
    }

    /** Read the trail onward from where it ends now. One page at a time. */
    suspend fun moreEffects(api: ChiefApi) {
        // A null cursor means there is no further page, so nothing is read.
        val cursor = effectsCursor ?: return
        // Requires a loaded record, so paging cannot begin before the first page is held.
        if ("effects" in busy || detail == null) return
        busy += "effects"
        val page = try {
            checkInvariant()
            placeAttempt { api.agentsPlace.showRun(runId, cursor) }
        } finally { busy -= "effects" }
        when (page) {
            is PlaceRead.Got -> {
                val seen = effects.map { it.id }.toMutableSet()
                // seen.add returns false for an id already present, so effects already held are
                // dropped, and so are repeats within the page; with [e4, e3] held and a page [e3,
                // e2], the result is [e4, e3, e2].
                effects = effects + page.got.effects.filter { seen.add(it.id) }
                // Takes the page's cursor as it is; a null cursor ends paging.
                effectsCursor = page.got.effectsCursor
            }
            is PlaceRead.Failed -> notice = AgentsNotice(page.error.message, false)
        }
        checkInvariant()
    }

    /** Reads the run again while it is still open. */
    suspend fun observe(api: ChiefApi, period: Long = 5000L) {
        pre(period > 0) { "a pause between reads" }
        // Each load refreshes detail, so the loop ends once the run is no longer open; if no
        // record has loaded yet, it never starts.
        while (detail?.run?.isOpen == true) {
            // Stops observing as soon as AgentsModel.nap returns false.
            if (!AgentsModel.nap(period)) return
            load(api)
        }
    }

    fun dismissNotice() { notice = null; checkInvariant() }

    /**
     * Called at the start of each network action and after each change of state, so a broken rule
     * shows up where it first occurs.
     */
    private fun checkInvariant() {
        invariant(phase != AgentsPhase.FAILED || failure != null) { "a failed read says why" }
        invariant(phase != AgentsPhase.LOADED || detail != null) { "a loaded page holds its run" }
        // Compares the count of distinct ids with the list size, so any repeated id fails the
        // check.
        invariant(effects.map { it.id }.toSet().size == effects.size) { "each effect once" }
        invariant(busy.all { it.isNotEmpty() }) { "each action has a name" }
    }
}
