package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * A change to an agent's managed setup, made against the setup revision it expects: adopt
 * the agent, name it, put it under an org, grant caps, shape a schedule, listen for events,
 * set the accounts it works under and a computer grant, and finish setup. Every field but
 * the agent and the revision is optional, and a field left unset leaves the setup as it is.
 */
class ManagedSetupChange(val agent: String, val expectedRevision: Int) {

    /** Whether to adopt the agent; null leaves it as it is. */
    var adopt: Boolean? = null

    /** A display name to set. */
    var name: String? = null

    /** An org to put the agent under, by its id. */
    var org: String? = null

    /** Caps to grant, each at most once. */
    var caps: List<ManagedCapChoice>? = null

    /** The run shape. Keep leaves the agent's own schedule alone. */
    var cadence: ManagedField<AgentSchedule> = ManagedField.Keep

    /** The triggers that start a run. "email" is the only event there is. */
    var events: List<String>? = null

    /** The advanced choices; sent only when something in them is set. */
    var advanced: ManagedAdvanced? = null

    /** The Google account mail arrives on, by its key's id. */
    var personalMail: String? = null

    /** The Google account a send goes out as, by its key's id. */
    var sendReplies: String? = null

    /** The computer grant's full shape, when it has one. */
    var computerAccess: ComputerAccessChange? = null

    /** A ceiling to set on the granted caps. */
    var capCeiling: String? = null

    /** Finish the setup after it is shaped. */
    var finish: Boolean? = null

    /**
     * The agent and revision are not counted here, since they are always present and changing them
     * alone changes nothing in the setup.
     */
    val isEmpty: Boolean
        get() = adopt == null && name == null && org == null && caps == null
            && cadence == ManagedField.Keep && events == null && advanced == null
            && personalMail == null && sendReplies == null && computerAccess == null
            && capCeiling == null && finish == null

    /**
     * Only the two constructor values are checked at construction. The other fields are mutable,
     * so their checks wait for json().
     */
    init {
        pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }
        pre(expectedRevision >= 1) { "a setup revision is counted from 1" }
    }

    fun json(): JsonObject {
        // A change with no field set is rejected rather than sent as a no-op.
        pre(!isEmpty) { "a setup change changes something" }
        // Duplicates are judged by capId alone, so two choices for the same cap fail even if they
        // differ otherwise. For example, [a, a] gives a set of 1 against a size of 2.
        caps?.let { pre(it.map(ManagedCapChoice::capId).toSet().size == it.size) { "each assigned cap once" } }
        // An empty list passes and is still sent, unlike a null list.
        events?.let { list -> pre(list.isEmpty() || list.all { it == "email" }) { "email is the event a trigger names" } }
        // The key id must be 1 to 64 characters long.
        personalMail?.let { pre(it.isNotEmpty() && it.length <= 64) { "a Google account by its key's id" } }
        sendReplies?.let { pre(it.isNotEmpty() && it.length <= 64) { "a Google account to send from, by its key's id" } }
        return ChiefJson.objectOf(
            "agent" to agent,
            "expectedRevision" to expectedRevision,
            "adopt" to adopt,
            "name" to name,
            "org" to org,
            "caps" to caps?.map(ManagedCapChoice::json),
            "cadence" to when (val cadence = cadence) {
                // Keep becomes Kotlin null while Clear becomes an explicit JSON null, so "leave
                // it" and "remove it" stay distinct.
                ManagedField.Keep -> null
                ManagedField.Clear -> JsonNull
                is ManagedField.Set -> cadence.value.json()
            },
            "events" to events,
            "advanced" to advanced?.takeUnless { it.isEmpty() }?.json(),
            "personalMail" to personalMail,
            "sendReplies" to sendReplies,
            "computerAccess" to computerAccess?.json(),
            "capCeiling" to capCeiling,
            "finish" to finish,
        )
    }
}
