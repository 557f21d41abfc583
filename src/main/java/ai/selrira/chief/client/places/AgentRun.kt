package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One run -- the identity and labels of a run, read from a run object.
 */
public class AgentRun(
    /** The run id. */
    public val id: String,
    /** The run's position in the run index, or null. */
    public val seq: Int?,
    /** The raw run-state label, or null. */
    public val state: String?,
    /** Why the run closed, or null while it is still open. */
    public val closedReason: String?,
    /** The one-line summary, or null. */
    public val summary: String?,
    /** The agent's address, or null. */
    public val agent: String?,
    /** The machine the run ran on, or null. */
    public val machine: String?,
    /** When the run started, or null. */
    public val startedAt: Instant?,
    /** When the run settled, or null. */
    public val endedAt: Instant?,
    /** The run's device id, or null. */
    public val deviceId: String?,
    /** When the dispatch froze the inputs, or null. */
    public val frozenAt: Instant?,
    /** When the run was created, or null. */
    public val createdAt: Instant?,
    /** The run's trigger, or null. */
    public val trigger: String?,
    /** The lead the run ran under, or null. */
    public val lead: String?,
    /** The model the run resolved to, or null. */
    public val model: String?,
    /** The run's wait-facts object, or null when it is missing or empty. */
    public val waitFacts: JsonElement?,
    /** When the run's lease runs out, or null. */
    public val leaseUntil: Instant?,
    /** Whether the run's lease has lapsed. */
    public val leaseLapsed: Boolean,
    /** The run's epoch, or null. */
    public val epoch: Int?,
    /** The execution reference's id, or null. */
    public val executionRef: String?,
    /** The count of occurrences this run covers, or null when there is no "covered" block. */
    public val covered: Int?,
    /** How many of [covered] are disposed, or null when there is no "covered" block. */
    public val coveredDone: Int?,
    /** This run's open decision, or null. */
    public val open: AgentRunOpen?
) {
    /**
     * Every run needs a non-empty id.
     */
    init {
        pre(id.isNotEmpty()) { "a run has an id" }
    }

    /** The placement wording from [waitFacts], or null when there is none. */
    public val placementSaid: String?
        get() = OverviewRead.words(
            waitFacts.get("placement").get("said"), 600
        )

    /** True while this run is still live and not closed. */
    public val isLive: Boolean
        get() = closedReason == null && state in setOf("placed", "running", "closing")

    /**
     * True when this run is [isLive] or waits for its machine.
     */
    public val isOpen: Boolean
        get() = isLive || waitsForMachine

    /**
     * True when this run is `awaiting_machine` and not closed.
     */
    public val waitsForMachine: Boolean
        get() = closedReason == null && state == "awaiting_machine"

    /**
     * A status found in this set also counts as the closed reason when the object has no
     * "closedReason".
     */
    public companion object {
        /** The run-ending reasons a status may carry. */
        public val endings: Set<String> = setOf(
            "completed", "waiting_on_owner", "failed", "launch_failed",
            "launch_refused", "cancelled", "superseded"
        )

        /** A run, or null when it is not a run object. */
        public fun of(value: JsonElement): AgentRun? {
            // Anything that is not a JSON object is not a run.
            value.obj ?: return null
            // The id is read from cycleId, then id, then runId; without any of them there is no
            // run.
            val id = ChatJson.text(value.get("cycleId"))
                ?: ChatJson.text(value.get("id"))
                ?: ChatJson.text(value.get("runId"))
                ?: return null
            // Status is a fallback for both state and closedReason.
            val status = value.get("status").string
            // frozenAt is read here because it outranks every other start time below.
            val frozenRaw = value.get("frozenAt").string
            // A missing profileUsed simply leaves lead and model null.
            val profile = value.get("profileUsed")
            // A status of, say, "failed" closes the run even without closedReason, so isLive,
            // waitsForMachine and isOpen are then all false.
            val reason = value.get("closedReason").string
                ?: status?.takeIf { it in endings }
            // startedAt takes the first present of frozenAt, startedAt, placedAt and createdAt. An
            // empty waitFacts object becomes null, so placementSaid is then null. A missing
            // leaseLapsed reads as false. executionRef accepts either an object with an id or a
            // bare string.
            return AgentRun(
                id = id,
                seq = value.get("seq").int,
                state = value.get("state").string ?: status,
                closedReason = reason,
                summary = AgentsPlaceApi.words(
                    value.get("reportOutcome").string ?: value.get("summary").string
                ),
                agent = value.get("agent").string
                    ?: value.get("agent").get("address").string,
                machine = AgentsPlaceApi.words(value.get("device").get("machineName").string),
                startedAt = AgentsPlaceApi.time(
                    frozenRaw ?: value.get("startedAt").string
                        ?: value.get("placedAt").string
                        ?: value.get("createdAt").string
                ),
                endedAt = AgentsPlaceApi.time(value.get("settledAt").string),
                deviceId = value.get("device").get("deviceId").string,
                frozenAt = AgentsPlaceApi.time(value.get("frozenAt").string),
                createdAt = AgentsPlaceApi.time(value.get("createdAt").string),
                trigger = value.get("trigger").string,
                lead = AgentsPlaceApi.words(
                    profile.get("lead").string ?: profile.get("profileId").string
                ),
                model = AgentsPlaceApi.words(profile.get("modelResolved").string),
                waitFacts = value.get("waitFacts")
                    ?.takeIf { it.obj?.isNotEmpty() == true },
                leaseUntil = AgentsPlaceApi.time(value.get("leaseUntil").string),
                leaseLapsed = value.get("leaseLapsed").bool ?: false,
                epoch = value.get("epoch").int,
                executionRef = value.get("executionRef").get("id").string
                    ?: value.get("executionRef").string,
                covered = value.get("covered").get("total").int,
                coveredDone = value.get("covered").get("disposed").int,
                // The run record's own nested open decision.
                open = AgentRunOpen.ofRun(value)
            )
        }
    }
}
