package ai.selrira.chief.shell

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.int
import ai.selrira.chief.client.places.ManageHome
import ai.selrira.chief.client.places.ManageHomeLine
import ai.selrira.chief.client.places.ManageHomePlace
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.sync.SyncEngine
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject

// The two reads behind the Manage home: the Manage call that answers the lines when the host
// is reached, and the setup probe that tells whether there is nothing set up yet.
class ManageFacts(
    private val nothingSetUp: suspend () -> Boolean?,
    private val reader: suspend () -> ManageHome?,
) {
    private var reads = 0

    // The local read model; when present, it fills an empty desk before the host answers.
    private var sync: SyncEngine? = null

    fun setSync(sync: SyncEngine?) {
        this.sync = sync
    }

    suspend fun hydrateFromSync(engine: SyncEngine, generation: Int) {
        // A derived view only fills an EMPTY desk, and never for a read that was superseded.
        if (home != null || generation != reads) return
        // Keys starting with "__" are metadata rows such as "__summary" and "__counts", not items,
        // so they are left out of every count.
        val agents = engine.kept("agent").keys.count { !it.startsWith("__") }
        val computers = engine.kept("computer").keys.count { !it.startsWith("__") }
        val connections = engine.kept("connection").keys.count { !it.startsWith("__") }
        // The host's liveCount wins when present; only without it are the kept cap rows counted.
        val summary = engine.kept("cap")["__summary"] as JsonObject?
        val live = (summary?.get("liveCount")).int
            ?: engine.kept("cap").keys.count { !it.startsWith("__") }
        // A negative waitingOnYou is treated as unknown, so no inbox figure is shown.
        val counts = engine.kept("card")["__counts"] as JsonObject?
        val inbox = (counts?.get("waitingOnYou")).int?.takeIf { it >= 0 }
        val places = buildMap<ManageHomePlace, ManageHomeLine> {
            val mine = buildList {
                if (agents > 0) add(if (agents == 1) "1 agent" else "$agents agents")
                if (computers > 0) add(if (computers == 1) "1 computer" else "$computers computers")
            }
            if (mine.isNotEmpty()) this[ManageHomePlace.AGENTS] = ManageHomeLine(mine.joinToString(" · "), null)
            if (connections > 0) {
                this[ManageHomePlace.CONNECTIONS] =
                    ManageHomeLine(if (connections == 1) "1 connection" else "$connections connections", null)
            }
            if (live > 0) this[ManageHomePlace.SHARING] = ManageHomeLine(if (live == 1) "1 live cap" else "$live live caps", null)
        }
        // With nothing known locally, home stays null, so a failed host read can still show the
        // failure.
        if (agents == 0 && computers == 0 && connections == 0 && live == 0 && inbox == null) return
        // Only the locally known rows; everything else stays unknown until a host read answers.
        if (generation == reads && home == null) {
            home = ManageHome(null, inbox, places)
            checkInvariant()
        }
    }

    var home: ManageHome? by mutableStateOf(null)

    var failed by mutableStateOf(false)

    var fresh: Boolean? by mutableStateOf(null)

    init {
        checkInvariant()
    }

    // Reads the home lines, then falls back to the setup probe when the answer does not say
    // whether the person is new.
    suspend fun read() {
        // Cleared first so that a hydrated home cannot sit beside a stale failure and break the
        // invariant.
        failed = false
        // Each read takes a new generation; a later read or reset bumps the count, so every
        // earlier read sees itself as stale and stops writing.
        val generation = (reads + 1).also { reads = it }
        checkInvariant()
        sync?.let { hydrateFromSync(it, generation) }
        val answered = try {
            reader()
        } catch (_: ChiefError) {
            null
        }
        if (generation != reads) return // the desk was left: a late read must not repaint it
        if (answered != null) {
            home = answered
            failed = false
        } else if (home == null) {
            // A home that already answered stays up: one failed read must not blank it.
            failed = true
        }
        checkInvariant()
        val probed = when {
            // The host's own answer wins; the probe runs only when that answer is missing,
            // including after a failed read.
            answered?.newPerson != null -> answered.newPerson
            else -> try {
                nothingSetUp()
            } catch (_: ChiefError) {
                null
            }
        }
        if (generation == reads) fresh = probed
    }

    fun reset() {
        reads += 1 // strands any read still in flight
        home = null
        failed = false
        fresh = null
        checkInvariant()
    }

    fun checkInvariant() {
        invariant(!failed || home == null) { "an answer or a failure, never both" }
    }
}
