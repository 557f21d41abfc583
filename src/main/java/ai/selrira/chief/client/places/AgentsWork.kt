package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefHttp
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonNull

/** App-owned Agents screen shapes. */
object AgentsWork {
    /** A run id is non-empty, at most 200 characters, with no spaces or slashes. */
    fun isRunId(id: String): Boolean =
        id.isNotEmpty() && id.length <= 200 && !id.contains(" ") && !id.contains("/")
}

/** Whether [text] is a UUID, as the agents' ids are. */
internal fun isUuid(text: String): Boolean = AgentsPlaceApi.isUuid(text)

@JvmName("isUuidOf")
internal fun String.isUuid(): Boolean = AgentsPlaceApi.isUuid(this)

/** A run and what happened inside it. */
suspend fun AgentsPlaceApi.showRun(runId: String, effectsCursor: String? = null): AgentRunDetail {
    pre(AgentsWork.isRunId(runId)) { "a run is named by its id" }
    // A cursor is the server's own, copied back, so it is bounded, not shape-checked.
    pre(effectsCursor == null || effectsCursor.length in 1..500) { "a cursor the server gave" }

    val detail = AgentRunDetail.of(
        tools.call(
            "chief_run_show",
            ChiefJson.objectOf("runId" to runId, "effectsCursor" to effectsCursor),
        ),
    ) ?: throw ChiefError.unreadable("chief_run_show")

    // What was asked for is what comes back; ids are compared without regard to case.
    if (detail.run.id.lowercase() != runId.lowercase()) {
        throw ChiefError.unreadable("chief_run_show")
    }
    // This always holds once the check above has passed.
    post(detail.run.id.lowercase() == runId.lowercase()) { "the run asked for" }
    return detail
}

/** A run that is still going, read with only its live part. */
suspend fun AgentsPlaceApi.showRunLive(runId: String): AgentRunDetail {
    pre(AgentsWork.isRunId(runId)) { "a run is named by its id" }

    val detail = AgentRunDetail.of(
        tools.call(
            "chief_run_show",
            ChiefJson.objectOf("runId" to runId, "liveOnly" to true),
        ),
    ) ?: throw ChiefError.unreadable("chief_run_show")

    // What was asked for is what comes back; ids are compared without regard to case.
    if (detail.run.id.lowercase() != runId.lowercase()) {
        throw ChiefError.unreadable("chief_run_show")
    }
    post(detail.run.id.lowercase() == runId.lowercase()) { "the run asked for" }
    return detail
}

/** Stops a run: the run as it stands after, or null when the answer carries none. */
suspend fun AgentsPlaceApi.cancel(
    runId: String,
    why: String? = null,
    idempotencyKey: String = UUID.randomUUID().toString(),
): AgentRun? {
    pre(AgentsWork.isRunId(runId)) { "a run is named by its id" }
    pre(why == null || why.length <= 2000) { "a reason of at most 2000 characters" }
    // The default key is fresh on every call, so a retry of the same stop has to pass the key from
    // the first attempt, or the server sees two stops.
    pre(idempotencyKey.isNotEmpty() && idempotencyKey.length <= 200) { "a stop's key" }

    val cycle = tools.call(
        "chief_run_cancel",
        ChiefJson.objectOf("runId" to runId, "why" to why, "idempotencyKey" to idempotencyKey),
    )
    // Null when the answer has no "cycle" field.
    return cycle.get("cycle")?.let { AgentRun.of(it) }
}

/** Undoing one effect: whether it was reversed, and the server's note. */
suspend fun AgentsPlaceApi.undo(effectId: String): AgentUndo {
    // An effect id is a single word of at most 200 characters.
    if (effectId.isEmpty() || effectId.length > 200 || effectId.contains(" ")) {
        throw ChiefError.unreadable("chief_effect_undo")
    }
    val reply = tools.call("chief_effect_undo", ChiefJson.objectOf("effectId" to effectId))
    return AgentUndo(
        reversed = reply.get("reversed").bool ?: throw ChiefError.unreadable("chief_effect_undo"),
        note = reply.get("note").string,
    )
}

/** A page of an agent's feedback, each piece once. */
suspend fun AgentsPlaceApi.feedback(agent: String, cursor: String? = null, limit: Int = 25): AgentFeedbackPage {
    pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }
    // This is 1..200 inclusive.
    pre(limit in 1 until 201) { "a page of 1 to 200" }
    // Feedback cursors may be up to 2000 characters; run cursors are held to 500.
    pre(cursor == null || cursor.length in 1..2000) { "a cursor the server gave" }

    val reply = tools.call(
        "chief_agent_feedback",
        ChiefJson.objectOf("agent" to agent, "operation" to "list", "limit" to limit, "cursor" to cursor),
    )
    val rows = reply.get("feedback").array ?: throw ChiefError.unreadable("chief_agent_feedback")
    var seen = mutableSetOf<String>()
    val page = AgentFeedbackPage(
        feedback = rows.mapNotNull { AgentFeedback.of(it) }.filter { seen.add(it.id) },
        hasMore = reply.get("hasMore").bool,
        nextCursor = reply.get("nextCursor").string,
    )
    post(page.feedback.map { it.id }.toSet().size == page.feedback.size) { "each piece of feedback once" }
    return page
}

/** Writes one piece of feedback; the feedback the server kept. */
suspend fun AgentsPlaceApi.sendFeedback(write: AgentFeedbackWrite): AgentFeedback {
    val reply = tools.call("chief_agent_feedback", write.json())
    val feedback = AgentFeedback.of(reply.get("feedback")) ?: throw ChiefError.unreadable("chief_agent_feedback")
    // Only checked when the write names an existing piece. Ids are compared without regard to
    // case.
    post(write.feedbackId == null || write.feedbackId.lowercase() == feedback.id.lowercase()) {
        "the feedback written is the one named"
    }
    return feedback
}

/**
 * Changes an agent's settings at the revision they were read at; with dryRun, the
 * change is only asked about.
 */
suspend fun AgentsPlaceApi.edit(
    agent: String,
    expectedRevision: Int,
    edit: AgentEdit,
    why: String? = null,
    dryRun: Boolean = false,
): AgentEditAnswer {
    pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }
    pre(expectedRevision >= 0) { "a revision is not negative" }
    pre(!edit.isEmpty) { "an edit changes something" }
    pre(why == null || why.length <= 2000) { "a reason of at most 2000 characters" }

    // A false dryRun is sent as absent, never as false.
    return AgentEditAnswer.of(tools.call(
        "chief_agent_edit",
        ChiefJson.objectOf(
            "agent" to agent,
            "expectedRevision" to expectedRevision,
            "why" to why,
            "dryRun" to (if (dryRun) true else null),
            "purpose" to edit.purpose,
            "responsibilities" to edit.responsibilities,
            // Cleared is a JSON null; not touched is absent.
            "schedule" to when {
                // Clearing wins over a schedule given in the same edit.
                edit.clearsSchedule -> JsonNull
                edit.schedule != null -> edit.schedule.json()
                else -> null
            },
            "budget" to edit.budget,
            "wakeByPeers" to edit.wakeByPeers,
            "twoWay" to edit.twoWay,
        ),
    ))
}

/**
 * The instructions an agent is following. An answer without a skill is a read
 * that failed.
 */
suspend fun AgentsPlaceApi.instructions(agent: String): AgentInstructions {
    pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }
    val read = AgentInstructions.of(
        tools.call("chief_agent_skill_show", ChiefJson.objectOf("agent" to agent)),
    )
    // A missing skill fails the whole read rather than coming back empty.
    if (read.skill == null) throw ChiefError.unreadable("chief_agent_skill_show")
    return read
}

/** Instructions written as a bundle: the version now saved, and whether nothing changed. */
suspend fun AgentsPlaceApi.saveInstructions(
    agent: String,
    files: List<AgentInstructions.File>,
    baseVersion: Int?,
    idempotencyKey: String,
): AgentInstructionsSaved {
    pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }
    // At least one file must be the skill, and there are at most 200 files in all.
    pre(files.any { it.isSkill } && files.size <= 200) { "a skill bundle has a SKILL.md" }
    pre(baseVersion == null || baseVersion >= 1) { "a version is counted from 1" }
    // Unlike cancel, there is no default key. The caller chooses it and must reuse it when a save
    // is retried.
    pre(idempotencyKey.length in 8..200) { "a save's key" }

    val reply = tools.call(
        "chief_agent_skill_set",
        ChiefJson.objectOf(
            "agent" to agent,
            "files" to files.map { it.json() },
            "baseVersion" to baseVersion,
            "idempotencyKey" to idempotencyKey,
        ),
    )
    // The version comes either as an object holding it or as the number itself.
    val version = reply.get("version")
    // Both {"version":{"version":3}} and {"version":3} give 3. A missing version comes back null.
    // A missing "unchanged" is taken as false.
    return AgentInstructionsSaved(
        version = version.get("version").int ?: version.int,
        unchanged = reply.get("unchanged").bool ?: false,
    )
}

/** The conversation with an agent, by its id. */
suspend fun AgentsPlaceApi.conversation(agent: String): AgentConversation {
    pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }

    val made = tools.call(
        "chief_agent_conversation",
        ChiefJson.objectOf("agent" to agent),
    ).get("conversation")
    val id = made.get("id").string
    // A null or empty id fails here, so the postcondition below always holds.
    if (id.isNullOrEmpty()) throw ChiefError.unreadable("chief_agent_conversation")
    val conversation = AgentConversation(id = id, title = AgentsPlaceApi.words(made.get("title").string))
    check(ContractKind.POSTCONDITION, conversation.id.isNotEmpty()) { "a conversation, by its id" }
    return conversation
}

/** Adds an agent to spaces or removes it from them; the spaces it is in after, each once. */
suspend fun AgentsPlaceApi.spaces(
    agent: String,
    add: List<String> = emptyList(),
    remove: List<String> = emptyList(),
): List<AgentSpace> {
    pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by \"chief\", its id or its @slug" }
    // Up to 20 ids each way, so a single call carries at most 40.
    pre(add.size <= 20 && remove.size <= 20 && (add + remove).all { AgentSpace.isId(it) }) {
        "at most 20 spaces each way, by their ids"
    }
    // A space that appears in both lists is refused before any call is made.
    pre(add.none { it in remove }) { "a space is added or removed, not both" }

    // Empty lists are sent as absent, not as [].
    val rows = tools.call(
        "chief_agent_spaces",
        ChiefJson.objectOf(
            "agent" to agent,
            "add" to add.ifEmpty { null },
            "remove" to remove.ifEmpty { null },
        ),
    ).get("spaces").array ?: throw ChiefError.unreadable("chief_agent_spaces")

    val seen = mutableSetOf<String>()
    // Unparsable rows are dropped, then the first row for each space id is kept.
    val spaces = rows.mapNotNull { AgentSpace.of(it) }.filter { seen.add(it.spaceId) }
    check(ContractKind.POSTCONDITION, spaces.map { it.spaceId }.toSet().size == spaces.size) { "each space once" }
    return spaces
}

/**
 * What has been published, one version per pointer, read as plain text from /dl/.
 * A pointer that is not answered with a version is left out of the map.
 */
suspend fun AgentsPlaceApi.publishedReleases(): Map<String, String> {
    val published = mutableMapOf<String, String>()
    for (name in MachineVersion.pointers) {
        val request = ChiefHttp.request(tools.server.url("/dl/$name"), method = "GET")
            .newBuilder()
            .header("Accept", "text/plain")
            .build()
        val answer = try {
            // A failed request skips only this pointer; the loop goes on to the next.
            http.send(request, 10L)
        } catch (e: ChiefError) {
            continue
        }
        // Anything other than a 200 is dropped, and so is a body of 64 or more characters,
        // measured before trimming.
        val word = answer.takeIf { it.status == 200 && it.body.length < 64 }
            ?.body?.trim()?.toString()
        // Comparing the word with itself is used as a parse check: a word that is not a version
        // yields null and is left out.
        if (word != null && MachineVersion.compare(word, word) != null) {
            published[name] = word
        }
    }
    post(published.values.all { MachineVersion.compare(it, it) != null }) { "only versions" }
    return published
}

/** Sets whether an agent asks for me in a space; what the server then holds. */
suspend fun AgentsPlaceApi.asksForMe(spaceId: String, agent: String, asksForMe: Boolean): Boolean {
    pre(AgentSpace.isId(spaceId) && AgentsPlaceApi.isRef(agent)) {
        "a space by its id, and an agent by its id or @slug"
    }
    return tools.call(
        "chief_space_agent_set",
        ChiefJson.objectOf("spaceId" to spaceId, "agent" to agent, "asksForMe" to asksForMe),
    ).get("asksForMe").bool ?: throw ChiefError.unreadable("chief_space_agent_set")
}

/** Pauses or resumes an agent in a space; what the server then holds. */
suspend fun AgentsPlaceApi.agentPaused(spaceId: String, agent: String, paused: Boolean): Boolean {
    // "chief" can be named for asksForMe, but it cannot be paused.
    pre(AgentSpace.isId(spaceId) && AgentsPlaceApi.isRef(agent) && agent != "chief") {
        "a space by its id, and an agent of theirs other than their Chief"
    }
    return tools.call(
        "chief_space_agent_set",
        ChiefJson.objectOf("spaceId" to spaceId, "agent" to agent, "paused" to paused),
    ).get("paused").bool ?: throw ChiefError.unreadable("chief_space_agent_set")
}

/** Connects an agent; the agent and its connection code. */
suspend fun AgentsPlaceApi.connect(request: AgentConnectRequest): AgentConnection {
    val connection = AgentConnection.of(tools.call("chief_agent_connect", request.json()))
        ?: throw ChiefError.unreadable("chief_agent_connect")
    post(connection.code.isNotEmpty() && connection.agent.id.isNotEmpty()) { "an agent and its code" }
    return connection
}

/** Letting one request in or turning one away; the answer has to name the request decided. */
suspend fun AgentsPlaceApi.allow(decision: AgentAllowDecision): AgentAllowed {
    val allowed = AgentAllowed.of(tools.call("chief_agent_allow", decision.json()))
        ?: throw ChiefError.unreadable("chief_agent_allow")
    if (allowed.registration.id.lowercase() != decision.registrationId.lowercase()) {
        throw ChiefError.unreadable("chief_agent_allow")
    }
    post(allowed.registration.id.lowercase() == decision.registrationId.lowercase()) {
        "the request decided is the one named"
    }
    return allowed
}

/** Revokes an agent: when, and how many grants and capabilities went with it. */
suspend fun AgentsPlaceApi.revoke(
    agent: String,
    why: String? = null,
    revokeCaps: Boolean = false,
): AgentRevoked {
    pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id, its grant's or its @slug" }
    // Unlike cancel, an empty reason is refused here, not just an overlong one.
    pre(why == null || why.isNotEmpty() && why.length <= 2000) { "a reason of at most 2000 characters" }

    val answer = tools.call(
        "chief_agent_revoke",
        ChiefJson.objectOf("agent" to agent, "why" to why, "revokeCaps" to (if (revokeCaps) true else null)),
    )
    return AgentRevoked(
        revokedAt = answer.get("revokedAt").string,
        grants = answer.get("grants").int,
        revokedCaps = answer.get("revokedCaps").int,
    )
}

/**
 * Pausing a computer's work, until a given time or with none given; the answer is
 * checked to be about the computer asked for.
 */
suspend fun AgentsPlaceApi.pauseMachine(deviceId: String, until: Instant?): MachineWork {
    pre(AgentsPlaceApi.isUuid(deviceId)) { "a machine is named by its device id" }
    // This rejects the epoch itself and any time before it.
    pre(until == null || until.epochSecond > 0) { "a pause ends at a real time" }

    // Sent in whole seconds.
    val text = until?.truncatedTo(ChronoUnit.SECONDS)?.toString()
    // The fraction of a second is dropped, so 10:15:30.750Z is sent as 10:15:30Z. With until null,
    // the pause is asked with no end time.
    val reading = tools.call(
        "chief_machine_pause",
        ChiefJson.objectOf("deviceId" to deviceId, "until" to text),
    )
    // The answer is checked against deviceId, so a reading about another machine does not come
    // back as this one.
    return MachineWork.checked(reading, deviceId, "chief_machine_pause")
}

/** Asking a computer to restart itself; the words to show for the answer. */
suspend fun AgentsPlaceApi.restartMachine(deviceId: String): String {
    pre(AgentsPlaceApi.isUuid(deviceId)) { "a machine is named by its device id" }
    val answer = tools.call("chief_computer_restart", ChiefJson.objectOf("deviceId" to deviceId))
    // The server's own words, or a plain line of ours when it gave none.
    return OverviewRead.words(answer.get("words"), 600)
        ?: (if (answer.get("asked").bool == true) "Asked." else "Nothing on that computer can hear a restart from here.")
}

/** Resuming a computer's work. */
suspend fun AgentsPlaceApi.resumeMachine(deviceId: String): MachineWork {
    pre(AgentsPlaceApi.isUuid(deviceId)) { "a machine is named by its device id" }

    val reading = tools.call(
        "chief_machine_resume",
        ChiefJson.objectOf("deviceId" to deviceId),
    )
    return MachineWork.checked(reading, deviceId, "chief_machine_resume")
}

/** Changing how one computer's work is set. */
suspend fun AgentsPlaceApi.setMachineWork(deviceId: String, change: MachineWorkChange): MachineWork {
    pre(AgentsPlaceApi.isUuid(deviceId)) { "a machine is named by its device id" }
    pre(!change.isEmpty) { "a change changes something" }
    val reading = tools.call("chief_machine_work", change.json(deviceId))
    return MachineWork.checked(reading, deviceId, "chief_machine_work")
}
