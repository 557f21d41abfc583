package ai.selrira.chief.places.filing

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.client.places.FilingProject
import ai.selrira.chief.client.places.WorldFilingApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.UUID

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive

/**
 * Holds what has been read of filing for the session: the tracked projects,
 * each Space's filing and each conversation's stretches. Every read is tied
 * to a generation, so an answer that arrives after a reset writes nothing.
 */
class FilingModel {

    private var api: WorldFilingApi? = null

    /** Bumped on reset. A read begun before the bump writes nothing. */
    private var generation: Int = 0

    /** What the project-tracking read answered — null until it has. */
    var projects: List<FilingProject>? by mutableStateOf(null)
        private set

    /** Per Space: what has been read of its contents, by its id. */
    var spaces: Map<String, SpaceFilingState> by mutableStateOf(emptyMap())
        private set

    /** Per conversation: its stretches, by the conversation's id. */
    var bursts: Map<String, List<BurstRow>> by mutableStateOf(emptyMap())
        private set

    /** The last outcome reported for a conversation. */
    var notice: FilingNotice? by mutableStateOf(null)
        private set

    init {
        this.checkInvariant()
    }

    fun connect(api: WorldFilingApi) {
        this.api = api
        this.checkInvariant()
    }

    /** Disconnects and forgets everything read. */
    fun reset() {
        // Bumped first, so any read still in flight finds its generation stale and writes nothing.
        this.generation += 1
        this.api = null
        this.projects = null
        this.spaces = emptyMap()
        this.bursts = emptyMap()
        this.notice = null
        this.checkInvariant()
        post(this.projects == null && this.spaces.isEmpty() && this.bursts.isEmpty()) { "nothing kept" }
    }

    /** A tracked project's name by its id, or null when it isn't tracked. */
    fun name(id: String): String? = projects?.firstOrNull { it.id == id }?.name

    /**
     * The labels for a conversation's filed stretches, worded against the
     * projects as read now. Empty until the projects have been read.
     */
    fun labels(conversationId: String): List<FilingLabel> {
        // Labels stay empty until the projects are read, even when stretches are already kept.
        if (this.projects == null) {
            return emptyList()
        }
        val rows = this.bursts[conversationId] ?: emptyList()
        val filed = rows.filter { it.filed != null }
        val labels = filed.map { FilingLabel(it, FilingWords.label(it, this::name)) }
        check(ContractKind.POSTCONDITION, labels.size == filed.size) { "one label per filed stretch" }
        return labels
    }

    /**
     * Read the tracked projects. They are kept only while the model is still
     * on the generation the read began in.
     */
    @Throws(ChiefError::class)
    suspend fun readProjects(): List<FilingProject> {
        val api = this.api ?: throw ChiefError(
            code = ChiefError.Code.UNAUTHORIZED,
            message = "Sign in to Chief to read your projects.",
        )
        val generation = this.generation
        val projects = api.tracked()
        // The answer is returned even when stale. Only keeping it is tied to the generation.
        if (this.active(generation)) {
            this.projects = projects
        }
        this.checkInvariant()
        return projects
    }

    /**
     * Load one Space's filing. An unknown tool reads as `Absent`, any other
     * server error as `Unavailable`. Another failure that [Boundary] counts
     * marks the Space `Unavailable` unless something is already kept for it,
     * and is rethrown.
     */
    suspend fun loadSpace(spaceId: String) {
        pre(FilingIds.isSpace(spaceId)) { "a Space by its ULID" }
        // With no api this returns quietly, unlike readProjects, which throws.
        val api = this.api ?: return
        val generation = this.generation
        val state = try {
            // The inner catch turns every ChiefError, including readProjects' sign-in error, into
            // a state. Only other throwables reach the outer catch.
            try {
                val projects = this.readProjects()
                val filing = api.space(spaceId)
                SpaceFilingState.Read(filing, projects)
            } catch (error: ChiefError) {
                when (error.code) {
                    ChiefError.Code.UNKNOWN_TOOL -> SpaceFilingState.Absent
                    else -> SpaceFilingState.Unavailable
                }
            }
        } catch (error: Throwable) {
            if (Boundary.fails(error)) {
                try {
                    // Compares only the generation, not active(), so a Space is still marked after
                    // the caller is cancelled, as long as no reset came between. An entry already
                    // kept is left alone so an earlier good read isn't replaced.
                    if (generation == this.generation && !this.spaces.containsKey(spaceId)) {
                        this.spaces = this.spaces + (spaceId to SpaceFilingState.Unavailable)
                    }
                } catch (inner: Throwable) {
                    // A failure while marking that Boundary contains is dropped, so the error
                    // rethrown below is always the original one.
                    if (!Boundary.contains(inner)) {
                        throw inner
                    }
                }
            }
            throw error
        }
        if (!this.active(generation)) {
            return
        }
        this.spaces = this.spaces + (spaceId to state)
        this.checkInvariant()
    }

    /**
     * Read one conversation's stretches, reading the projects first if they
     * haven't been. A server error forgets what was kept for it.
     */
    suspend fun loadConversation(conversationId: String) {
        pre(FilingIds.isConversation(conversationId)) { "a conversation by its id" }
        val api = this.api ?: return
        val generation = this.generation
        var bursts: List<BurstRow>? = null
        try {
            // A ChiefError here or below leaves bursts null, which forgets what was kept for this
            // conversation. Other throwables propagate and change nothing.
            if (this.projects == null) {
                this.readProjects()
            }
            bursts = api.conversation(conversationId)
        } catch (error: ChiefError) {
            bursts = null
        }
        if (!this.active(generation)) {
            return
        }
        val current = this.bursts
        val next = if (bursts == null) {
            // Removing the key drops the stale stretches, so labels() shows none until a later
            // read succeeds.
            current - conversationId
        } else {
            current + (conversationId to bursts)
        }
        this.bursts = next
        this.checkInvariant()
    }

    /**
     * Name this Space's tracked projects, then reload the Space. [move] is
     * what files anything.
     *
     * @throws ChiefError server outcomes; a cancelled caller propagates.
     */
    @Throws(ChiefError::class)
    suspend fun nameProjects(spaceId: String, names: List<String>) {
        pre(FilingIds.isSpace(spaceId)) { "a Space by its ULID" }
        // Ten names at most, with no repeats. ["a", "a"] is refused.
        pre(names.size <= 10 && names.toSet().size == names.size) { "at most ten projects, each once" }
        val api = this.api ?: throw ChiefError(
            code = ChiefError.Code.UNAUTHORIZED,
            message = "Sign in to Chief to name this Space's projects.",
        )
        val generation = this.generation
        // A fresh key on every call, so two calls here never share one.
        api.nameProjects(spaceId, names, UUID.randomUUID().toString())
        // The naming has already been sent. A reset only skips the reload.
        if (!this.active(generation)) {
            return
        }
        this.loadSpace(spaceId)
    }

    /**
     * Perform one filing and say what came of it.
     *
     * @throws ChiefError server outcomes; a cancelled caller propagates.
     */
    suspend fun move(call: FilingCall): String {
        val api = this.api ?: throw ChiefError(
            code = ChiefError.Code.UNAUTHORIZED,
            message = "Sign in to Chief to file this.",
        )
        val idempotencyKey = UUID.randomUUID().toString()
        val outcome: String
        when (call) {
            is FilingCall.File -> {
                api.file(call.scope, call.projects, idempotencyKey)
                // Names come from the projects as read now. An id that is no longer tracked still
                // gets words, so the list keeps one entry per filed project.
                val names = call.projects.map { this.name(it) ?: "a project you no longer track" }
                outcome = FilingWords.filedUnder(names)
            }
            is FilingCall.NoProject -> {
                api.noProject(call.scope, idempotencyKey)
                outcome = "Marked not project work"
            }
        }
        // The when covers every FilingCall, so outcome is always assigned before this check.
        check(ContractKind.POSTCONDITION, outcome.isNotEmpty()) { "what came of it, in words" }
        return outcome
    }

    /** Puts away the outcome shown. */
    fun dismissNotice() {
        this.notice = null
    }

    /** Shows what came of a filing for a conversation, then re-reads its stretches. */
    suspend fun corrected(conversationId: String, outcome: String) {
        pre(FilingIds.isConversation(conversationId) && outcome.isNotEmpty()) { "a conversation and what came of it" }
        val generation = this.generation
        // Set before the generation check, so the notice is shown even when the re-read is
        // skipped.
        this.notice = FilingNotice(conversationId, outcome)
        if (this.active(generation)) {
            this.loadConversation(conversationId)
        }
        this.checkInvariant()
    }

    private fun checkInvariant() {
        invariant(this.spaces.keys.all { FilingIds.isSpace(it) }) { "Spaces by their ULIDs" }
        // Every kept row belongs to the conversation it is keyed under, and no row key appears
        // twice in one list.
        invariant(this.bursts.all { entry -> entry.value.all { it.conversationId == entry.key } && entry.value.map { it.key }.toSet().size == entry.value.size }) { "a conversation's own stretches, each once" }
        val projects = this.projects
        invariant(projects == null || projects.map { it.id }.toSet().size == projects.size) { "each tracked project once" }
    }

    /** Whether an answer begun at [generation] may still be written. */
    private suspend fun active(generation: Int) =
        generation == this.generation && this.api != null && coroutineContext.isActive
}
