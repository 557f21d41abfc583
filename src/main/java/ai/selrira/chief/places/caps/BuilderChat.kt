package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AuthorRunsApi
import ai.selrira.chief.client.places.RunLine
import ai.selrira.chief.client.places.RunStart
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.client.places.RunTone
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.caps.BuilderEntry.Said
import ai.selrira.chief.places.caps.BuilderEntry.Worked

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BuilderChat(
    // The key this conversation is kept under in memory.
    val key: String,
    private val scope: CoroutineScope,
    // How long one follow request may wait, in milliseconds.
    private val waitMs: Int = 15000,
) {
    var entries: List<BuilderEntry> by mutableStateOf(emptyList())
        private set
    // What is being typed.
    var draft: String by mutableStateOf("")
    var failure: ChiefError? by mutableStateOf(null)
    // True while a run is being started or picked up.
    var sending by mutableStateOf(false)
        private set
    // The id of the run being read back, until it arrives.
    var reading: String? by mutableStateOf(null)
        private set

    private var memory: BuilderMemory? = null
    private var watching: Job? = null

    // Bumped on every reset; work begun under an older value leaves the conversation alone.
    private var generation = 0

    init {
        pre(key.isNotEmpty() && key.length <= 80) { "a conversation has a short name" }
        checkInvariant()
    }

    val current: Worked? get() = entries.lastOrNull() as? Worked
    val running: Boolean get() = sending || current?.status == RunStatus.RUNNING

    // The answer of the current run, once it has ended.
    val answer: JsonElement? get() = current?.takeIf { it.status.ended }?.answer

    // The kept entries are back before this returns, if there were none yet — then a run that
    // is still going is followed to where it is now.
    fun attach(memory: BuilderMemory, runs: AuthorRunsApi) {
        if (entries.isEmpty()) memory.load(key)?.let { restore(it)?.let { kept -> entries = kept } }
        this.memory = memory
        val run = current?.takeIf { it.status == RunStatus.RUNNING }?.runId
        if (run != null && watching?.isActive != true) watching = scope.launch { follow(runs, run) }
        checkInvariant()
    }

    // Starts a run for what was said, then follows it to wherever it ends up. What was said is
    // in the conversation the moment it IS said — a run that will not start has not said
    // anything, it is written back into the box instead.
    suspend fun send(
        prompt: String,
        meta: String?,
        api: AuthorRunsApi,
        starter: suspend () -> RunStart,
    ): Boolean {
        val said = prompt.trim()
        if (said.isEmpty() || running || reading != null) return false
        val scene = generation
        failure = null
        sending = true
        entries = entries + Said(said, meta)
        draft = ""
        var started = false
        val start = try {
            starter().also { started = true }
        } catch (e: ChiefError) {
            started = true
            if (generation != scene) return false
            sending = false
            entries = entries.dropLast(1)
            draft = said
            failure = e
            checkInvariant()
            return false
        } finally {
            // Anything else that stops the start is not left looking as if it were still going.
            if (!started && generation == scene) {
                sending = false
                failure = ChiefError.wentWrong()
            }
        }
        if (generation != scene) return false
        sending = false
        begin(start)
        val run = (start as? RunStart.Started)?.runId
        if (run != null) follow(api, run)
        checkInvariant()
        return generation == scene
    }

    // Asks the server to stop the current run.
    suspend fun stop(api: AuthorRunsApi) {
        val run = current?.takeIf { it.status == RunStatus.RUNNING }?.runId ?: return
        try {
            api.stop(run)
        } catch (e: ChiefError) {
            failure = e
        }
        // The status is left to what following the run reports.
    }

    // Picks up the current interrupted run as a new run, and follows that one.
    suspend fun pickUp(api: AuthorRunsApi): Boolean {
        val held = current?.takeIf { it.status == RunStatus.INTERRUPTED }?.runId ?: return false
        if (sending || reading != null) return false
        val scene = generation
        failure = null
        sending = true
        var started = false
        val run = try {
            api.pickUp(held).also { started = true }
        } catch (e: ChiefError) {
            started = true
            if (generation != scene) return false
            sending = false
            failure = e
            return false
        } finally {
            if (!started && generation == scene) {
                sending = false
                failure = ChiefError.wentWrong()
            }
        }
        if (generation != scene) return false
        sending = false
        begin(RunStart.Started(run))
        follow(api, run)
        return generation == scene
    }

    // Goes back to a run by its id: one already in the conversation is followed, one that is
    // not is read first and becomes the conversation, with what was asked.
    suspend fun resume(run: String, prompt: String, api: AuthorRunsApi): Boolean {
        pre(run.isNotEmpty() && run.length <= 40 && prompt.isNotBlank()) { "a run by its id, with what was asked" }
        if (sending || reading != null) return false
        val scene = generation
        val found = entries.filterIsInstance<Worked>().firstOrNull { it.runId == run }
        if (found != null) {
            if (found.status != RunStatus.RUNNING) return true
            val live = watching
            if (live?.isActive == true) {
                live.join()
                return generation == scene
            }
            if (followed == run) return false
            follow(api, run)
            return generation == scene
        }
        // The run is not here; it is read first, and is what the conversation becomes.
        failure = null
        reading = run
        val conversation = try {
            api.show(run)
        } catch (e: ChiefError) {
            if (generation == scene) failure = e
            return false
        } finally {
            reading = null
        }
        if (generation != scene || sending) return false
        val ask = Said(prompt.trim(), null)
        val kept = listOf(
            ask,
            Worked(
                conversation.runId,
                conversation.status,
                conversation.startedAt ?: Instant.now(),
                conversation.lines,
                conversation.answer,
            ),
        )
        reset()
        val here = generation
        entries = kept
        keep()
        checkInvariant()
        val stillRunning = !(conversation.status.ended && conversation.pickedUpBy == null)
        if (stillRunning) follow(api, run)
        post(generation != here || entries.firstOrNull() is Said) { "the conversation is the run's" }
        return generation == here
    }

    // A new conversation on the same workspace starts from a clean scene.
    fun reset() {
        generation++
        followed = null
        watching?.cancel()
        watching = null
        entries = emptyList()
        draft = ""
        failure = null
        sending = false
        memory?.save(key, null)
        checkInvariant()
    }

    // The start answers one of two ways — it began to build, or it came back with something
    // worth reading — and both are part of the conversation, once.
    private fun begin(start: RunStart) {
        val began = Instant.now()
        val entry = when (start) {
            is RunStart.Started -> Worked(start.runId, RunStatus.RUNNING, began, emptyList(), null)
            is RunStart.Answered -> Worked(null, statusOf(start.answer), began, emptyList(), start.answer)
        }
        entries = entries + entry
        keep()
    }

    // The run being followed now, if any.
    private var followed: String? = null

    // The one conversation watches whichever run is current — a reply that lands after a new
    // conversation has started must not reach into the new one's cards.
    private suspend fun follow(api: AuthorRunsApi, run: String) {
        val scene = generation
        followed = run
        try {
            keepGoing { followFrom(api, run, scene) }
        } finally {
            if (generation == scene) followed = null
        }
    }

    private suspend fun followFrom(api: AuthorRunsApi, run: String, scene: Int) {
        var current = run
        var fails = 0
        while (generation == scene) {
            // How many lines of this run are already here, at most 60.
            val seen = entries.filterIsInstance<Worked>().lastOrNull { it.runId == current }
            val after = minOf(seen?.lines?.size ?: 0, 60)
            val view = try {
                api.show(current, after, waitMs)
            } catch (e: ChiefError) {
                when (e.code) {
                    ChiefError.Code.NOT_FOUND -> {
                        // The run is gone: it is shown as failed.
                        if (generation == scene) update(current) {
                            it.copy(status = RunStatus.FAILED, answer = gone(e.message))
                        }
                        return
                    }
                    // Asking again does not help with these, so following stops and the failure
                    // is shown.
                    ChiefError.Code.UNAUTHORIZED, ChiefError.Code.NEEDS_PERSON, ChiefError.Code.NOT_ALLOWED -> {
                        if (generation == scene) failure = e; return
                    }
                    else -> {
                        fails++
                        delay(minOf(10_000L, fails * 500L))
                        continue // ask again, waiting a little longer each time.
                    }
                }
            }
            if (generation != scene) return
            fails = 0
            update(current) {
                it.copy(
                    status = view.status,
                    startedAt = view.startedAt ?: it.startedAt,
                    lines = view.lines,
                    answer = view.answer,
                )
            }
            // The run was handed over: the run it became gets its own entry, once, and is
            // followed in its place.
            val next = view.pickedUpBy
            if (view.status == RunStatus.INTERRUPTED && next != null &&
                entries.none { it is Worked && it.runId == next }
            ) {
                begin(RunStart.Started(next))
                current = next
                followed = next
                continue
            }
            if (view.status.ended) return
        }
    }

    private fun update(run: String, change: (Worked) -> Worked) {
        entries = entries.map { if (it is Worked && it.runId == run) change(it) else it }
        keep()
        checkInvariant()
    }

    // Writes the conversation to memory, if one is attached.
    private fun keep() {
        memory?.save(key, encode(entries))
    }

    private fun checkInvariant() {
        // Each run has one entry.
        val runs = entries.filterIsInstance<Worked>().mapNotNull { it.runId }
        invariant(runs.toSet().size == runs.size) { "each run once" }
        // While a run is being started, the words it is for come last — unless an interrupted
        // run is being picked up.
        invariant(!sending || entries.lastOrNull() is Said || current?.status == RunStatus.INTERRUPTED) {
            "a run being started is under the words it is for"
        }
        invariant(!(sending && reading != null)) { "a run is started or gone back to, not both" }
    }

    companion object {
        // Writes the conversation as a JSON array; start times as ISO 8601 text, answers
        // without their links.

        fun encode(entries: List<BuilderEntry>): String = JsonArray(entries.map { entry ->
            when (entry) {
                is Said -> ChiefJson.objectOf("said" to entry.words, "meta" to entry.meta)
                is Worked -> ChiefJson.objectOf(
                    "runId" to entry.runId,
                    "status" to entry.status.raw,
                    "startedAt" to entry.startedAt.toString(),
                    "lines" to entry.lines.map { mapOf("text" to it.text, "tone" to it.tone.raw) },
                    "answer" to entry.answer?.linkless(),
                )
            }
        }).toString()

        // Reads a kept conversation back, or null when it cannot be read as an array. Entries
        // that cannot be read are dropped rather than guessed at.
        fun restore(text: String): List<BuilderEntry>? {
            val kept = try {
                ChiefJson.parse(text, "a kept conversation").array
            } catch (e: ChiefError) {
                null
            } ?: return null
            val back = kept.mapNotNull { element ->
                val said = get(element, "said").string
                if (said != null) return@mapNotNull if (said.isNotEmpty()) Said(said, get(element, "meta").string) else null
                val status = RunStatus.of(get(element, "status").string)
                    ?: return@mapNotNull null
                // A run without an id is kept only if it has ended.
                val runId = ChatJson.text(get(element, "runId"))
                if (runId == null && !status.ended) return@mapNotNull null
                Worked(
                    runId = runId,
                    status = status,
                    startedAt = ChatJson.date(get(element, "startedAt")) ?: Instant.EPOCH,
                    lines = get(element, "lines").array
                        ?.mapNotNull { line ->
                            ChatJson.text(get(line, "text"))?.let {
                                RunLine(it, RunTone.of(get(line, "tone").string))
                            }
                        }
                        .orEmpty(),
                    answer = get(element, "answer") as? JsonObject,
                )
            }
            post(back.size <= kept.size) { "only what was kept" }
            return back
        }

        fun statusOf(answer: JsonElement): RunStatus = when (get(answer, "status").string) {
            "question" -> RunStatus.QUESTION
            "preview" -> RunStatus.PREVIEW
            "made" -> RunStatus.MADE
            "needs_key" -> RunStatus.WAITING
            "written" -> RunStatus.CHANGED
            else -> if (get(answer, "assistant") != null) RunStatus.QUESTION else RunStatus.FAILED
        }

        private fun gone(message: String?) = JsonObject(
            mapOf("error" to JsonObject(mapOf("code" to JsonPrimitive("not_found"), "message" to JsonPrimitive(message)))),
        )

        // Drops the hand-over and keeps only the cap's id and title.
        private fun JsonElement.linkless(): JsonElement {
            if (this !is JsonObject) return this
            val cap = get("cap") as? JsonObject
            val without = minus("handOver").minus("cap")
            return JsonObject(
                if (cap == null) {
                    without
                } else {
                    without + ("cap" to JsonObject(
                        cap.filterKeys { it == "capId" || it == "title" },
                    ))
                },
            )
        }
    }
}
