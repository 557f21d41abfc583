package ai.selrira.chief.places.world

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.client.places.WorldEdition
import ai.selrira.chief.client.places.WorldEditionRead
import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.client.places.world
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.memory.MemoryModel
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/** A wire item's selectable id: a person maps to its user id, anything else must have one of
 * the world's selection shapes. Null when neither fits. */
fun mapId(item: WorldItem): String? {
    if (item.role == "person" && item.id.startsWith("person:")) {
        // person:ab becomes user:ab; a tail the user shape rejects gives null, never the raw id.
        val user = "user:" + item.id.removePrefix("person:")
        return user.takeIf { WorldIds.user.matches(it) }
    }
    return item.id.takeIf { WorldIds.selection(it) }
}

/**
 * Android authority over one reader's shared-context scene; evidence leaves receive a separately
 * validated handle.
 */
@Stable
class WorldModel {
    private var api: ChiefApi? = null
    private var request = 0
    var restoreOffset = 0; private set
    private var scroll = 0

    var scene: WorldScene? by mutableStateOf(null)
    var selected: String? by mutableStateOf(null)
    var mode: String by mutableStateOf("world")
    var query: String by mutableStateOf("")
    var spaceId: String? by mutableStateOf(null)
    var notice: String? by mutableStateOf(null)
    var loading: Boolean by mutableStateOf(false)
    var sourceHandle: String? by mutableStateOf(null)
    var detail: WorldItem? by mutableStateOf(null)
    var edition: WorldEdition? by mutableStateOf(null)
    var editionText: JsonObject? by mutableStateOf(null)
    var land: JsonObject? by mutableStateOf(null)
    var editionTick by mutableStateOf(0)
    // Why the map shows no edition.
    var mapHold: WorldHold? by mutableStateOf(null)
    // Cleared once the edition route reports it is not served, so later loads read the scene only.
    var editionServed: Boolean by mutableStateOf(true)
    // Whether the current selection came from the map.
    var selectedByMap: Boolean by mutableStateOf(false)
    // A subject focused on the map that is not a row of the scene.
    var mapSubject: String? by mutableStateOf(null)
    var about: WorldAbout? by mutableStateOf(null)
    val reader = MemoryModel()

    data class Visit(
        val selected: String?,
        val mode: String,
        val query: String,
        val scroll: Int,
    )

    private val trail = mutableListOf<Visit>()
    var restoreTick by mutableStateOf(0)
    var restoring by mutableStateOf(false)

    init { checkInvariant() }

    val canBack: Boolean get() = trail.isNotEmpty() || selected != null || mapSubject != null
    /**
     * A zone id is sent only if it is at most 64 characters and matches ZONE;
     * "America/Argentina/Buenos_Aires" passes, "GMT+01:00" yields null.
     */
    val zone: String? get() = ZoneId.systemDefault().id.takeIf { it.length <= 64 && ZONE.matches(it) }
    val mapSelection: String?
        get() = scene?.items?.firstOrNull { it.id == selected }?.let { mapId(it) } ?: mapSubject

    fun connect(value: ChiefApi) {
        if (api !== value) {
            // Replacing an existing client signs out completely; a first connect only hides.
            if (api != null) reset() else hide()
            api = value
            reader.connect(value)
        }
        checkInvariant()
    }

    fun scope(space: String?) {
        // hide() runs first so the edition is dropped before spaceId changes, keeping the
        // private-world invariant.
        hide(); spaceId = space; selected = null; trail.clear(); checkInvariant()
    }

    fun open(space: String?, item: String?, lens: String?) {
        // An unknown or null lens falls back to "world".
        scope(space); selected = item; mode = lens?.takeIf(LENSES::contains) ?: "world"; checkInvariant()
    }

    fun choose(id: String) {
        pre(scene?.items?.any { it.id == id } == true) { "selection belongs to the admitted scene" }
        if (selected != id) rememberView()
        selected = id
        selectedByMap = false
        holdSubject(null)
        checkInvariant()
    }

    /** The map proposes; the model decides. A row the scene draws becomes the selection; otherwise a
     * subject the map can focus is held off-lens. Only a selection not currently held is real navigation:
     * reselecting what is already open adds no step to back out of. */
    fun chooseFromMap(id: String?) {
        pre(id == null || WorldIds.selection(id)) { "a selection the map draws" }
        // Map ids are normalised onto scene rows where one exists.
        val row = id?.let(::rowFor)
        when {
            row != null -> {
                // A projected row outranks any off-lens subject.
                holdSubject(null)
                if (selected != row) { rememberView(); selected = row }
            }
            // Off-lens: only ids the map can focus as subjects are held.
            else -> {
                // Dropping the selection also abandons a pending scroll restoration.
                if (selected != null) { cancelRestoration(); selected = null }
                holdSubject(id?.takeIf(WorldIds::subject))
            }
        }
        selectedByMap = true
        checkInvariant()
    }

    /** Focus lives outside the record of your own moves; a different one forgets what it supersedes. */
    fun holdSubject(subject: String?) {
        // Holding the same subject again keeps its answer; a different one clears it, as the about
        // invariant requires.
        if (mapSubject == subject) return
        mapSubject = subject
        about = null
    }

    /** Maps a map id onto the scene row it names, resolving people to their account; null when the
     * scene draws no such row. */
    fun rowFor(id: String): String? {
        val items = scene?.items ?: return null
        val account = when {
            WorldIds.user.matches(id) -> id
            WorldIds.person.matches(id) -> WorldBridge.account(edition?.wire, id)
            else -> null
        }
        // For example "user:42" becomes "person:42", kept only if the scene has that row;
        // non-person ids are matched unchanged.
        return (if (account != null) "person:${account.removePrefix("user:")}" else id)
            .takeIf { it in items.map(WorldItem::id) }
    }

    /** Answers are stamped with their subject and kept only while that subject is still held on the map. */
    fun aboutReading(subject: String) {
        // A late answer for a subject no longer held is discarded.
        if (mapSubject == subject) about = WorldAbout(subject, words = null, problem = null)
        checkInvariant()
    }

    fun aboutRead(subject: String, detail: String?, unavailable: String?, links: List<BurstRow>? = null) {
        if (mapSubject == subject) {
            about = when {
                // An unavailable reason wins over any detail.
                unavailable != null -> WorldAbout(subject, words = null, problem = unavailable)
                else -> WorldAbout(subject, words = detail.orEmpty(), problem = null, bursts = links)
            }
        }
        checkInvariant()
    }

    fun back() {
        // Back closes an open child first, then a held subject, then pops the trail, and finally
        // clears the selection.
        if (sourceHandle != null || detail != null) closeChild()
        else if (mapSubject != null) { holdSubject(null); selectedByMap = false }
        else if (trail.isEmpty()) { selected = null; selectedByMap = false }
        else {
            val previous = trail.removeAt(trail.lastIndex)
            selected = previous.selected
            mode = previous.mode
            query = previous.query
            // A restored view is the reader's own, not the map's.
            selectedByMap = false
            restoreOffset = previous.scroll
            restoring = true
            restoreTick += 1
        }
        checkInvariant()
    }

    /** Pushes the current view onto the trail, keeping at most 40 entries. */
    fun rememberView() {
        cancelRestoration()
        trail += Visit(selected, mode, query, scroll)
        // The oldest entry is dropped, keeping the trail within the invariant's 40.
        if (trail.size > 40) trail.removeAt(0)
        checkInvariant()
    }

    /** A restoration already in flight is abandoned so its scroll cannot land in the view that follows. */
    fun cancelRestoration() {
        // Bumping the tick makes restored() calls from the abandoned restoration no-ops.
        restoreTick += 1
        restoring = false
        restoreOffset = 0
        checkInvariant()
    }

    fun lens(value: String) {
        pre(value in LENSES) { "a supported presentation lens" }
        if (mode != value) {
            rememberView()
            mode = value
            // A new lens starts at the top rather than at the old lens's offset.
            restoreOffset = 0
            restoring = true
            restoreTick += 1
        }
        checkInvariant()
    }

    fun recordScroll(value: Int) {
        pre(value >= 0) { "a bounded nonnegative scroll position" }
        scroll = value; checkInvariant()
    }

    fun restored(tick: Int) {
        // Only the latest restoration can end the restoring state.
        if (tick == restoreTick) restoring = false
        checkInvariant()
    }

    fun hide() {
        hide(WorldHold("expired", "Current access needs revalidation. Read World again to reconnect."))
    }

    fun hide(hold: WorldHold) {
        // Bumping request and restoreTick invalidates any in-flight load and restoration.
        request += 1; restoreTick += 1; restoring = false; restoreOffset = 0; scene = null; closeChild()
        loading = false; holdSubject(null); dropEdition(hold); checkInvariant()
    }

    fun expire() {
        hide(); notice = "Current access needs revalidation. Read World again to reconnect."; checkInvariant()
    }

    /** Drops the edition only if it is still the revision that expired. */
    fun expireEdition(revision: String) {
        if (edition?.revision == revision) dropEdition(WorldHold("expired", "Current access needs revalidation. Read World again to reconnect."))
        checkInvariant()
    }

    /** Clears the edition and its text, recording why the map has none. */
    fun dropEdition(hold: WorldHold) {
        // Dropping again for an equal hold does not bump editionTick, so observers are not
        // refreshed for nothing.
        if (edition == null && mapHold == hold) return
        edition = null; editionText = null; land = null; mapHold = hold; editionTick += 1
    }

    fun exportResult(saved: Boolean) {
        notice = when {
            saved -> "Saved this audience snapshot. It grants no source access and cannot be retracted after download."
            else -> "The selected snapshot could not be saved. Try exporting again."
        }
        checkInvariant()
    }

    fun reset() {
        // hide() leaves an expired hold; the signed_out hold below replaces it because the holds
        // differ.
        hide(); api = null; selected = null; selectedByMap = false; spaceId = null; trail.clear(); query = ""; mode = "world"; notice = null
        // A new session retries the edition route.
        dropEdition(WorldHold("signed_out", "Sign in to see your world.")); editionServed = true
        reader.reset(); checkInvariant()
    }

    suspend fun load(): Boolean {
        val client = api ?: return false
        // Every hide() also bumps request, so any later load or hide makes this token stale, and
        // each check after an await drops this load's results.
        val token = ++request
        val space = spaceId
        loading = true
        // The edition read is carried to admit() along with the hold that explains its absence.
        var carried: WorldEditionRead? = null
        var carriedHold: WorldHold? = null
        try {
            // A shared space never uses the edition route, so carried stays null there.
            val read = if (space != null || !editionServed) client.world.read(space) else try {
                client.world.edition(zone, edition?.revision).also { carried = it }.scene
            } catch (e: ChiefError) {
                // Session and connectivity failures skip the scene fallback and reach the outer
                // ChiefError handler, which hides the whole world.
                if (e.code == ChiefError.Code.UNAUTHORIZED || e.code == ChiefError.Code.OFFLINE) throw e
                // These codes mean the edition route is not served; later loads of the private
                // world then go straight to read() and admit(null, null).
                if (e.code == ChiefError.Code.INVALID_INPUT || e.code == ChiefError.Code.UNKNOWN_TOOL) editionServed = false
                carriedHold = WorldHold("unavailable", e.message?.takeIf { it.length <= 300 } ?: "The map is unavailable right now.")
                // Checked again before the fallback read, so a superseded load issues no further
                // request.
                if (request != token || space != spaceId) return false
                client.world.read(null)
            }
            if (request != token || space != spaceId) return false
            // A scene that expired in transit, or has no readable expiry, is not shown.
            if (ChiefTime.date(read.expiresAt)?.isAfter(Instant.now()) != true) {
                hide(); notice = "World expired in transit. Read again."; checkInvariant(); return false
            }
            scene = read; loading = false; notice = null
            selected?.let { id ->
                if (read.items.none { it.id == id }) {
                    // The trail is cleared because its entries may name rows no longer visible.
                    closeChild(); selected = null; selectedByMap = false; trail.clear()
                    notice = "The prior selection is no longer in what you may see."
                }
            }
            // Only the private world carries an edition.
            if (space == null) admit(carried, carriedHold)
            checkInvariant()
            // True only while this load is still the latest and its scene is shown.
            return request == token && scene != null
        } catch (error: CancellationException) {
            // A newer load owns the loading flag, so only the latest clears it.
            if (request == token) loading = false
            throw error
        } catch (error: ChiefError) {
            // A failure from a superseded load changes nothing.
            if (request == token) {
                hide(WorldHold(
                    when { error.endsSession -> "signed_out"; else -> "unavailable" },
                    error.message?.takeIf { it.length <= 300 } ?: "The map is unavailable right now.",
                )); notice = error.message
            }
            checkInvariant(); return false
        } catch (error: Throwable) {
            // Unexpected errors are reported in the notice and still rethrown.
            if (request == token) {
                loading = false; notice = ChiefError.wentWrong().message
            }
            throw error
        }
    }

    /** Takes a fresh edition, or extends the held one when the read says it is unchanged; otherwise
     * drops it. */
    fun admit(read: WorldEditionRead?, hold: WorldHold?) {
        // A null read with no hold happens when the edition route was skipped, giving the generic
        // unavailable hold.
        if (read == null) { dropEdition(hold ?: WorldHold("unavailable", "The map is unavailable right now.")); return }
        val fetched = Instant.now()
        val fresh = read.edition
        val held = read.unchanged
        val current = edition
        when {
            // Each arm is checked against its own field; a read may carry both.
            fresh != null && ChiefTime.date(fresh.expiresAt)?.isAfter(fetched) == true -> {
                edition = fresh; editionText = read.text; land = read.land; mapHold = null; editionTick += 1
            }
            // Extends the held edition only when the revision matches; land is kept from the
            // current edition.
            held != null && current != null && current.revision == held.revision && ChiefTime.date(held.expiresAt)?.isAfter(fetched) == true -> {
                edition = current.copy(observedAt = held.observedAt, expiresAt = held.expiresAt)
                editionText = read.text; mapHold = null; editionTick += 1
            }
            // Nothing servable remains.
            else -> dropEdition(WorldHold("expired", "Current access needs revalidation. Read World again to reconnect."))
        }
    }

    suspend fun openEvidence(handle: String) {
        // Handles must be 1 to 200 characters.
        pre(handle.isNotEmpty() && handle.length <= 200) { "canonical finite evidence handle" }
        // closeChild resets the reader before the new handle opens, so the previous source does
        // not linger.
        closeChild(); api?.let(reader::connect); sourceHandle = handle; reader.open(handle); checkInvariant()
    }

    fun openDetail(item: WorldItem) {
        pre(scene?.items?.any { it.id == item.id } == true) { "details belong to this audience" }
        closeChild(); detail = item; checkInvariant()
    }

    fun closeChild() {
        sourceHandle = null; detail = null; reader.reset(); checkInvariant()
    }

    fun checkInvariant() {
        invariant(trail.size <= 40) { "finite presentation trail" }
        invariant(scene == null || scene?.scopeId == spaceId) { "scene and requested audience agree" }
        invariant(mode in LENSES) { "a lens World offers" }
        invariant(edition == null || spaceId == null && editionText != null) { "an edition is the private world's, with its text" }
        invariant(edition == null || mapHold == null) { "the map holds an edition or a reason it has none" }
        invariant(mapSubject?.let { selected == null && WorldIds.subject(it) } ?: true) { "a map subject is chosen alone, and is one the map can focus" }
        invariant(about?.let { it.subject == mapSubject } ?: true) { "Chief's words are about the subject chosen on the map" }
    }

    companion object {
        val LENSES = listOf("world", "team", "access", "list")
        private val ZONE = Regex("^(UTC|[A-Za-z]+(/[A-Za-z0-9_+-]+){1,2})$")
    }
}
