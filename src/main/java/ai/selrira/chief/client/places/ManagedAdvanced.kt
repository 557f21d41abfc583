package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The advanced seam's answers, decoded in one shape: a model with its effort, the harness, which
 * machine runs the agent and how many cycles a day. [clearsEngine] clears the model and harness
 * overrides instead of setting them.
 */
class ManagedAdvanced(
    val model: String? = null,
    val effort: String? = null,
    val harness: String? = null,
    val machine: ManagedMachine? = null,
    val runsPerDay: Int? = null,
    val clearsEngine: Boolean = false,
) {
    init {
        // A blank name is refused rather than sent; 120 characters is the longest accepted.
        pre(model == null || model.isNotBlank() && model.length <= 120) { "a model's name" }
        pre(effort == null || effort in EFFORTS) { "an effort Chief names" }
        pre(harness == null || harness in HARNESSES) { "a harness agents run on" }
        // Zero cycles a day is accepted; only negative limits are refused.
        pre(runsPerDay == null || runsPerDay >= 0) { "a limit that is not negative" }
        // A clear sends null for both model and harness, so a value set beside it would be lost;
        // effort may still be set.
        pre(!clearsEngine || harness == null && model == null) { "an override is cleared or set, not both" }
    }

    /** Whether the seam asked about anything at all. */
    fun isEmpty(): Boolean =
        !clearsEngine && model == null && effort == null && harness == null && machine == null && runsPerDay == null

    /** The wire: a cleared engine sends `null` for the model and the harness. */
    fun json(): JsonObject = ChiefJson.objectOf(
        "model" to (if (clearsEngine) JsonNull else model),
        "effort" to effort,
        "harness" to (if (clearsEngine) JsonNull else harness),
        // `null` releases the machine choice; an object holds one.
        "machine" to machine?.let {
            // The `when` is a value over a sealed class, so it must stay exhaustive: a new kind of
            // machine will not compile until it is mapped here.
            when (it) {
                is ManagedMachine.On -> ChiefJson.objectOf(
                    "deviceId" to it.deviceId,
                    "required" to it.required,
                )
                ManagedMachine.Anywhere -> JsonNull
            }
        },
        "budget" to runsPerDay?.let { mapOf("cycles_per_day" to it) },
    )

    /**
     * The init checks look names up in these lists, so an effort or harness outside them throws at
     * construction.
     */
    companion object {
        /** Efforts the seam understands. */
        val EFFORTS: List<String> = listOf("low", "medium", "high", "xhigh", "max")

        /** Harnesses agents run on: the run harness ids plus "hosted". */
        val HARNESSES: List<String> = AgentDetail.RUN_HARNESS_IDS + "hosted"
    }
}
