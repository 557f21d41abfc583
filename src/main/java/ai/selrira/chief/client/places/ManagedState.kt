/*
 * Builds an immutable snapshot of a managed agent from loosely typed JSON, returning null instead
 * of throwing when the input is not an object, has no readable state word, or has an access block
 * that cannot be read. Most keys are tried under their camelCase name first and under the
 * snake_case name when that lookup yields null. Other missing or unreadable parts fall back to
 * null, empty lists, false or "ask". The init block then checks that the state is non-empty and
 * that only an active agent is ready, which the factory already ensures.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A managed agent: the lifecycle, where it is, why it is waiting, and the
 * setup cursor. Parsed defensively.
 */
class ManagedState(
    val state: String,
    val authorityRevision: Int?,
    val orgId: String?,
    /** Ready only when present AND state active. */
    val ready: Boolean,
    val waiting: List<ManagedWait>,
    val setupRevision: Int?,
    val setupStep: String?,
    val events: List<String>,
    /** Advanced facts; null when absent or JSON null. */
    val advanced: JsonElement?,
    val access: AgentComputerAccess,
    val restrictedHarnesses: List<String>,
    /** This agent's machine, or null (none set, or not a UUID). */
    val machine: ManagedMachine.On?,
    val savedRequests: List<ManagedWait>,
    val hasProtocolPermissions: Boolean,
    val protocolRequests: List<ManagedProtocolRequest>,
    /** One of ask, reads, full, evolving; ask when absent or unknown. */
    val capCeiling: String,
    val takenOn: ManagedTakenOn?,
) {
    companion object {
        /**
         * Nested reads such as readiness["ready"] or element["setup"]["step"] are chained on
         * possibly missing elements without null checks, so a missing parent simply yields an
         * absent child.
         */
        fun of(element: JsonElement?): ManagedState? {
            if (element == null) return null
            if (element.obj == null) return null
            // No readable state word → a consumer cannot branch, so null.
            val state = AgentsPlaceApi.words(element["state"].string) ?: return null
            val readiness = element["readiness"]
            val authorityRevision = (element["authorityRevision"] ?: element["authority_revision"]).int
            val orgId = AgentsPlaceApi.words((element["orgId"] ?: element["org_id"]).string)
            // Readiness needs both flags: readiness.ready true with state "paused" gives false, so
            // the init postcondition holds for every value this factory builds.
            val ready = readiness["ready"].bool == true && state == "active"
            val waiting = ManagedWait.list(readiness["waiting"])
            val setupRevision = element["setup"]["revision"].int
            val setupStep = AgentsPlaceApi.words(element["setup"]["step"].string)
            val events = element["events"].array?.mapNotNull { it.string } ?: emptyList()
            val advancedRaw = element["advanced"]
            // A JSON null is treated like an absent key, so advanced is either null or a real
            // value, never a JsonNull.
            val advanced = if (advancedRaw == null || advancedRaw.isNull) null else advancedRaw
            // Unlike the other fields, an unreadable access block rejects the whole state rather
            // than falling back.
            val access = AgentComputerAccess.of(element["access"]) ?: return null
            // Non-string entries are skipped, and only the first 8 strings are kept.
            val restricted = (
                element["restricted_harnesses"]
                    ?: element["restrictedHarnesses"]
                ).array?.mapNotNull { it.string }?.take(8) ?: emptyList()
            // Only a device id that passes the UUID check yields a machine; required is true only
            // when it is explicitly the boolean true.
            val machineId = (element["machine"]["deviceId"] ?: element["machine"]["device_id"])
                .string
                ?.takeIf { AgentsPlaceApi.isUuid(it) }
            val machine = machineId?.let {
                ManagedMachine.On(
                    deviceId = it.lowercase(),
                    required = element["machine"]["required"].bool == true,
                )
            }
            // True when the array exists and has at least one element; its contents are not
            // inspected.
            val hasProtocolPermissions =
                !((element["protocolPermissions"] ?: element["protocol_permissions"]).array.isNullOrEmpty())
            // Entries that ManagedProtocolRequest.of rejects are dropped silently, not treated as
            // an error.
            val protocolRequests = (element["protocolRequests"] ?: element["protocol_requests"]).array
                ?.mapNotNull { ManagedProtocolRequest.of(it) }
                ?: emptyList()
            val savedRequests = ManagedWait.list(element["savedRequests"] ?: element["saved_requests"])
            val rawCap = (element["capCeiling"] ?: element["cap_ceiling"]).string
            // Anything outside the four exact words, including an absent value or "Full" with
            // different casing, becomes "ask".
            val capCeiling = if (rawCap != null && rawCap in listOf("ask", "reads", "full", "evolving")) rawCap else "ask"
            val takenOn = ManagedTakenOn.of(element["takenOn"] ?: element["taken_on"])
            return ManagedState(
                state = state,
                authorityRevision = authorityRevision,
                orgId = orgId,
                ready = ready,
                waiting = waiting,
                setupRevision = setupRevision,
                setupStep = setupStep,
                events = events,
                advanced = advanced,
                access = access,
                restrictedHarnesses = restricted,
                machine = machine,
                savedRequests = savedRequests,
                hasProtocolPermissions = hasProtocolPermissions,
                protocolRequests = protocolRequests,
                capCeiling = capCeiling,
                takenOn = takenOn,
            )
        }
    }

    init {
        pre(state.isNotEmpty()) { "a managed agent has a state" }
        // The factory already guarantees this, but direct constructor calls are checked here too.
        post(!ready || state == "active") { "only an active agent is ready" }
    }
}
