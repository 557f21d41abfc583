package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import android.os.SystemClock

import java.time.Duration
import java.time.Instant

import kotlinx.serialization.json.JsonElement

data class CollaborationParticipant(
    val id: String,
    val ownerId: String,
    val agentId: String,
    val generation: Int,
    val name: String,
    val nameSource: String,
    val ownerName: String?,
    val statement: String?,
    val statementAt: Instant?,
    val activityAt: Instant?,
    val resources: List<CollaborationResource>,
    val resourceRead: CollaborationResourceRead,
    val execution: JsonElement,
    val support: JsonElement,
    val contactAvailability: String,
    val privateActivity: Boolean?,
    val viewerOwnsContext: Boolean,
    val deviceId: String?,
    val asOf: Instant,
    val receivedMillis: Long,
    // Picture shown beside the owner's name; null when there is none.
    val ownerPicture: Picture?,
    // Activity as reported by the server.
    val progress: CollaborationProgress?,
    val activityState: String?,
    val askedAt: Instant?,
    val askKind: String?,
    val boardItem: CollaborationBoardItem?,
    // Whether the participant is in the space, as reported by the server.
    val inSpace: Boolean?,
    // The participant's run binding, if any.
    val run: CollaborationRun?,
) {
    val nameSelected: Boolean
        get() = nameSource == "selected_for_scope"

    val described: Boolean
        get() = !statement.isNullOrBlank()

    // Whether the board item belongs to the given space (case-insensitive).
    fun onBoard(sharedId: String) = boardItem?.space?.equals(sharedId, ignoreCase = true) == true

    // Recency is the server's `activityAt`, then the run's observation time, then the
    // manual statement time.
    val lastSeen: Instant?
        get() = activityAt ?: execution["observedAt"].string
            ?.let(ChiefTime::date) ?: statementAt

    // Whole milliseconds since activity. The interval is anchored to `asOf` from the
    // server clock, then advanced by the monotonic time since the list arrived.
    //
    // The advance and the result are both clamped at 0, so a future `lastSeen`
    // never yields a negative age.
    fun ageMillis(nowMillis: Long): Long? {
        val activityAt = lastSeen ?: return null
        // nowMillis must come from SystemClock.elapsedRealtime, the clock receivedMillis uses; an
        // earlier reading counts as no time passed.
        val sinceFetch = (nowMillis - receivedMillis).coerceAtLeast(0L)
        // The age is the server-side gap from lastSeen to asOf plus the time since parsing; e.g.
        // activity 10 minutes before asOf, parsed 2 minutes ago, gives 720000.
        val ageMs = (
            Duration.between(activityAt, asOf).toMillis() + sinceFetch
            ).coerceAtLeast(0L)
        check(ContractKind.POSTCONDITION, ageMs >= 0) { "an age" }
        return ageMs
    }

    // Ended once the run's `execution.endedAt` is set to a non-null value.
    val ended: Boolean
        get() = execution["endedAt"]?.isNull == false

    // Finished when ended, or when the server reports no work going.
    val finished: Boolean
        get() = ended || progress?.going == false

    // Active while not finished and seen within the last hour.
    fun active(nowMillis: Long) =
        !finished && (ageMillis(nowMillis)?.let { it < 3_600_000L } ?: false)

    fun mayHaveStopped(nowMillis: Long): Boolean {
        // Finished participants are never flagged, whatever activityState says.
        if (finished) {
            return false
        }
        val notWorking = progress?.let { it.state != "working" || it.final } == true
        // This check comes before the progress test, so the server's "may_have_stopped" wins even
        // when progress shows no work in hand.
        if (activityState == "may_have_stopped") {
            return true
        }
        // Progress that is not working or is final turns off the one-hour fallback below.
        if (notWorking) {
            return false
        }
        // The same hour limit as active, so an age of exactly 3600000 is not active but may have
        // stopped.
        return ageMillis(nowMillis)?.let { it >= 3_600_000L } ?: false
    }

    companion object {
        @Throws(ChiefError::class)
        fun of(value: JsonElement, asOf: Instant): CollaborationParticipant {
            val id = value.word("contextId", 36)
            val owner = value.word("ownerId", 36)
            val agent = value.word("agentId", 36)
            // A missing generation becomes -1, which the check below rejects.
            val generationSigned = value["generation"].int ?: -1
            val items = value["resources"].array
                ?: throw ChiefError.unreadable("chief_collaboration_list")
            // Ids are validated as given, then stored lowercased.
            if (listOf(id, owner, agent).any { !ChatApi.isUuid(it) }) {
                throw ChiefError.unreadable("chief_collaboration_list")
            }
            // Execution and support must both be objects, which the non-null assertions in the
            // constructor call rely on.
            if (generationSigned <= 0 || items.size > 256 ||
                value["execution"].obj == null || value["support"].obj == null
            ) {
                throw ChiefError.unreadable("chief_collaboration_list")
            }
            val resources = items.map { CollaborationResource.of(it) }
            val snapshot = CollaborationResourceRead.of(value["resourceRead"])
            // Resource ids must be distinct, and the read snapshot must agree with the count; e.g.
            // knownTotal 10 with 4 resources needs remaining 6.
            if (resources.map { it.id }.toSet().size != resources.size ||
                resources.size > snapshot.knownTotal ||
                snapshot.remaining != snapshot.knownTotal - resources.size
            ) {
                throw ChiefError.unreadable("chief_collaboration_list")
            }
            // receivedMillis is taken at parse time and anchors ageMillis. A deviceId over 200
            // characters is dropped to null rather than failing the parse.
            return CollaborationParticipant(
                id = id.lowercase(),
                ownerId = owner.lowercase(),
                agentId = agent.lowercase(),
                generation = generationSigned,
                name = value.word("name", 800),
                nameSource = value.optionalWord("nameSource", 200) ?: "generic_agent_label",
                ownerName = value.optionalWord("ownerName", 800),
                statement = value.optionalWord("statement", 16000),
                statementAt = value.optionalWord("statementAt", 200)?.let(ChiefTime::date),
                activityAt = value.optionalWord("activityAt", 200)?.let(ChiefTime::date),
                resources = resources,
                resourceRead = snapshot,
                execution = value["execution"]!!,
                support = value["support"]!!,
                contactAvailability = value.optionalWord("contactAvailability", 200) ?: "unknown",
                privateActivity = value["private"].bool,
                viewerOwnsContext = value["viewerOwnsContext"].bool == true,
                deviceId = value["privateBinding"]["deviceId"]
                    .string?.takeIf { it.length <= 200 }?.lowercase(),
                asOf = asOf,
                receivedMillis = SystemClock.elapsedRealtime(),
                ownerPicture = Picture.of(value["ownerPicture"]),
                progress = CollaborationProgress.of(value["progress"]),
                activityState = value.optionalWord("activityState", 40),
                askedAt = value.optionalWord("askedAt", 200)?.let(ChiefTime::date),
                // Only the known ask kinds are kept.
                askKind = value.optionalWord("askKind", 40)
                    ?.takeIf { it == "status" || it == "description" },
                boardItem = CollaborationBoardItem.of(value["boardItem"]),
                inSpace = value["inSpace"].bool,
                run = CollaborationRun.of(value["run"]),
            )
        }
    }
}
