/*
 * Turns the Agents page JSON into a bounded, deduplicated AgentsOverview, and adds API calls for
 * that page that check their arguments on the device and then send one named tool call each
 * through tools.call. Bad input is mostly turned away with OverviewRead.refused before any call is
 * made, while waitingFor, setGrant and dropMessage use contract checks instead. A reply that
 * cannot be read raises ChiefError.unreadable where a caller needs a value, and yields null where
 * the page can do without one. messageDropPreventedDelivery reads the answer that dropMessage
 * returns.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.HeldAllow
import kotlinx.serialization.json.JsonNull

/**
 * The Agents page read — `chief-agents-page/v1`.
 *
 * Malformed rows drop while the page still shows. Every list is bounded
 * in number and keeps each agent or computer once.
 */
class AgentsOverview(
    val attention: List<AgentsAttention>,
    val yourChief: YourChief?,
    val computers: List<ComputerView>,
    val quietComputers: List<ComputerView>,
    val jobs: List<AgentRowView>,
    val apps: List<AgentRowView>,
    val notSeen: List<AgentRowView>,
    val pausedAll: Boolean,
    val gaps: List<String>,
    val computersLabel: String,
) {
    /**
     * A page built by of always passes this check, because of falls back to "Computers" whenever
     * the label read yields null.
     */
    init {
        pre(computersLabel.isNotEmpty()) { "the computers have a label" }
    }

    /** Jobs, apps, not-running rows and the rows connected to each computer, as one list. */
    val rows: List<AgentRowView>
        get() = jobs + apps + notSeen + (computers + quietComputers).flatMap { it.alsoConnected }

    /** Every computer the page names, active and quiet. */
    val allComputers: List<ComputerView>
        get() = computers + quietComputers

    /**
     * Parsing is forgiving at the row level but strict about the page schema. Only a schema of
     * exactly "chief-agents-page/v1" yields a page, and every other value, or a missing one, gives
     * null.
     */
    companion object {
        /**
         * Each list is cut to its cap before parsing: 20 attention items, 20 gaps, 1000 rows per
         * row list and 200 computers per computer list. Rows that fail to parse are then dropped,
         * so 25 attention items with 2 malformed among the first 20 give 18.
         */
        fun of(value: JsonElement?): AgentsOverview? {
            if (value["schema"]?.string != "chief-agents-page/v1") return null
            val computers = computers(value["computers"])
            val overview = AgentsOverview(
                attention = (value["attention"]?.array ?: emptyList())
                    .take(20)
                    .mapNotNull { AgentsAttention.of(it) },
                yourChief = YourChief.of(value["yourChief"]),
                computers = computers,
                quietComputers = computers(value["quietComputers"]),
                jobs = rows(value["jobs"]),
                apps = rows(value["apps"]),
                notSeen = rows(value["notSeen"]),
                pausedAll = value["pausedAll"]?.bool == true,
                gaps = (value["gaps"]?.array ?: emptyList())
                    .take(20)
                    .mapNotNull { OverviewRead.words(it, 1000) },
                computersLabel = OverviewRead.words(value["computersLabel"], 60) ?: "Computers",
            )
            // The post-check holds by construction, because computers() already kept one entry per
            // lowercased device id. It covers the active list only. quietComputers is deduplicated
            // on its own, and row lists are deduplicated per list, so the rows and allComputers
            // getters can repeat an entry across lists.
            post(overview.computers.map { it.deviceId }.toSet().size == overview.computers.size) {
                "each computer once"
            }
            return overview
        }

        /** Agent rows, each agent once by its ref. */
        fun rows(value: JsonElement?): List<AgentRowView> =
            (value?.array ?: emptyList())
                .take(1000)
                .mapNotNull { AgentRowView.of(it) }
                .distinctBy { it.ref }

        /** Computers, each device once regardless of case. */
        fun computers(value: JsonElement?): List<ComputerView> =
            (value?.array ?: emptyList())
                .take(200)
                .mapNotNull { ComputerView.of(it) }
                .distinctBy { it.deviceId.lowercase() }
    }
}

/**
 * A key that is empty or over 1000 characters gives null rather than an error. The directory
 * search uses only the first 200 characters, and the exact comparison afterwards picks the one
 * matching session, or null if none is on the returned page.
 */
suspend fun ChiefApi.exactSession(factKey: String): SessionDirectorySession? {
    if (factKey.isEmpty() || factKey.length > 1_000) return null
    val page = agents.sessions(
        SessionDirectoryQuery(SessionDirectoryView.HISTORY, factKey.take(200)),
    )
    return page.sessions.firstOrNull { it.factKey == factKey }
}

/**
 * The UUID check happens before any network call. The reply's gaps are cut to 20, each to at most
 * 1000 characters.
 */
suspend fun AgentsPlaceApi.computer(deviceId: String): Pair<ComputerView, List<String>> {
    if (!AgentsPlaceApi.isUuid(deviceId)) throw OverviewRead.refused("You have no such computer.")
    val r = tools.call("chief_computer_show", ChiefJson.objectOf("deviceId" to deviceId))
    val view = ComputerView.of(get(r, "computer")) ?: throw ChiefError.unreadable("chief_computer_show")
    // Ids are compared without regard to case, so a reply id in upper case matches the same id
    // asked for in lower case. A different id makes the whole reply unreadable.
    if (view.deviceId.lowercase() != deviceId.lowercase()) throw ChiefError.unreadable("chief_computer_show")
    val gaps = (get(r, "gaps").array ?: emptyList())
        .take(20)
        .mapNotNull { OverviewRead.words(it, 1000) }
    return view to gaps
}

/**
 * An unknown kind breaks a contract rather than showing a refusal. A reply without a rows array
 * throws, unlike the overview lists, which default to empty.
 */
suspend fun AgentsPlaceApi.waitingFor(kind: String): List<AgentWaitingRow> {
    pre(kind == "computer" || kind == "app") { "a computer or an app" }
    val r = tools.call("chief_agent_waiting", ChiefJson.objectOf("for" to kind))
    return (get(r, "rows").array ?: throw ChiefError.unreadable("chief_agent_waiting"))
        .take(1000)
        .mapNotNull { AgentWaitingRow.of(it) }
}

/**
 * The name is trimmed before the length check, so "  Laptop  " is sent as "Laptop". Only the
 * trimmed text counts towards the 80-character limit.
 */
suspend fun AgentsPlaceApi.renameConnection(agent: String, name: String): JsonElement {
    if (!AgentsPlaceApi.isRef(agent)) throw OverviewRead.refused("Chief couldn't name that connection.")
    val clean = name.trim()
    if (clean.isEmpty() || clean.length > 80) {
        throw OverviewRead.refused("Say what you call it, in 80 characters or fewer.")
    }
    return tools.call("chief_agent_rename", ChiefJson.objectOf("agent" to agent, "name" to clean))
}

/**
 * A null face is sent as JSON null. A face that is blank after trimming is refused, not taken as
 * null. The limit of 16 counts UTF-16 code units, which leaves room for emoji made of several code
 * points.
 */
suspend fun AgentsPlaceApi.setAgentFace(agent: String, face: String?): JsonElement {
    if (!AgentsPlaceApi.isRef(agent)) throw OverviewRead.refused("Chief couldn't name that agent.")
    val clean = face?.trim()
    if (clean != null && (clean.isEmpty() || clean.length > 16)) {
        throw OverviewRead.refused("Pick one emoji.")
    }
    return tools.call("chief_agent_face", ChiefJson.objectOf("agent" to agent, "face" to (clean ?: JsonNull)))
}

/**
 * Only the length is checked here. No UUID check is made, unlike in computer().
 */
suspend fun AgentsPlaceApi.signOutDevice(deviceId: String): JsonElement {
    if (deviceId.isEmpty() || deviceId.length > 200) {
        throw OverviewRead.refused("Chief couldn't name that device.")
    }
    return tools.call("chief_device_revoke", ChiefJson.objectOf("deviceId" to deviceId))
}

/**
 * All is sent as "all", and Only as a list of {"keyId": id} objects. A confirm of true is sent as
 * "confirm", false as "auto", and null as null.
 */
suspend fun AgentsPlaceApi.setGrant(agentId: String, keys: AgentKeysChoice?, confirm: Boolean?): JsonElement {
    pre(keys != null || confirm != null) { "a change changes something" }
    if (agentId.isEmpty() || agentId.length > 40) {
        throw OverviewRead.refused("Chief couldn't name that connection's grant.")
    }
    val keysArg: Any? = when (keys) {
        AgentKeysChoice.All -> "all"
        is AgentKeysChoice.Only -> keys.ids.map { mapOf("keyId" to it) }
        null -> null
    }
    val mode = confirm?.let { if (it) "confirm" else "auto" }
    return tools.call(
        "chief_grant_set",
        ChiefJson.objectOf("agentId" to agentId, "keys" to keysArg, "approvalMode" to mode),
    )
}

/**
 * With hold true the server may hold the change for undo. A reply that is not a HeldAllow gives
 * null. A held reply must name chief_grant_set as its undo tool, the one undoAllConnections calls.
 */
suspend fun AgentsPlaceApi.giveAllConnections(agentId: String): HeldAllow? {
    if (agentId.isEmpty() || agentId.length > 40) {
        throw OverviewRead.refused("Chief couldn't name that connection's grant.")
    }
    val r = tools.call(
        "chief_grant_set",
        ChiefJson.objectOf("agentId" to agentId, "keys" to "all", "hold" to true),
    )
    val held = HeldAllow.of(r) ?: return null
    if (held.undoTool != "chief_grant_set") throw ChiefError.unreadable("chief_grant_set")
    return held
}

/**
 * The reply is not read, so only a thrown error signals failure.
 */
suspend fun AgentsPlaceApi.undoAllConnections(agentId: String) {
    if (agentId.isEmpty() || agentId.length > 40) {
        throw OverviewRead.refused("Chief couldn't name that connection's grant.")
    }
    tools.call("chief_grant_set", ChiefJson.objectOf("agentId" to agentId, "undo" to true))
}

suspend fun AgentsPlaceApi.delivery(): DeliveryView {
    val r = tools.call("chief_delivery_health", ChiefJson.objectOf())
    return DeliveryView.of(get(r, "plain")) ?: throw ChiefError.unreadable("chief_delivery_health")
}

/**
 * The caller's key is prefixed with "android:drop:", so sending the same key again sends the same
 * idempotency key to the server. The key must be 8 to 280 characters.
 */
suspend fun AgentsPlaceApi.dropMessage(id: String, key: String): JsonElement {
    pre(key.length in 8..280) { "a key this app made" }
    if (id.isEmpty() || id.length > 200) {
        throw OverviewRead.refused("Chief couldn't name that message.")
    }
    return tools.call(
        "chief_message_handle",
        ChiefJson.objectOf(
            "messageId" to id,
            "action" to "stop",
            "idempotencyKey" to "android:drop:$key",
        ),
    )
}

// True only when the answer's settled receipt shows the stop landed before any native input.
fun messageDropPreventedDelivery(answer: JsonElement, messageId: String): Boolean {
    // All seven conditions must hold. A missing field reads as null and fails its comparison, and
    // settled must be exactly true, not merely present.
    val receipt = get(answer, "deliveryReceipt")
    return get(answer, "id").string == messageId &&
        get(answer, "state").string == "not_delivered" &&
        get(receipt, "schema").string == "chief-session-delivery/v2" &&
        get(receipt, "messageId").string == messageId &&
        get(receipt, "effect").string == "none" &&
        get(receipt, "settled").bool == true &&
        get(receipt, "basis").string in setOf(
            "core_owner_stop_before_native_input",
            "core_routing_control_before_native_input",
        )
}

/**
 * The memory inventory is never asked for. Native sessions are asked for only when workAnywhere is
 * true, and an unreadable reply gives null.
 */
suspend fun AgentsPlaceApi.cloud(workAnywhere: Boolean): CloudPanel? {
    val r = tools.call(
        "chief_cloud_show",
        ChiefJson.objectOf("memoryInventory" to false, "nativeSessions" to workAnywhere),
    )
    return CloudPanel.of(r)
}

suspend fun AgentsPlaceApi.routing(): List<RoutingPreference> =
    RoutingPreference.listOf(tools.call("chief_routing_preferences", ChiefJson.objectOf()))

/**
 * The repository goes inside a nested "remove" object. The preferences as they stand after the
 * removal are returned.
 */
suspend fun AgentsPlaceApi.removeRouting(repo: String): List<RoutingPreference> {
    if (repo.length > 300) throw OverviewRead.refused("Chief couldn't name that project.")
    return RoutingPreference.listOf(
        tools.call("chief_routing_preferences", ChiefJson.objectOf("remove" to ChiefJson.objectOf("repository" to repo))),
    )
}

/**
 * The flag picks which tool is called, and neither tool takes arguments.
 */
suspend fun AgentsPlaceApi.setCloud(on: Boolean): CloudPanel? =
    CloudPanel.of(tools.call(if (on) "chief_cloud_enable" else "chief_cloud_disable", ChiefJson.objectOf()))

/**
 * The body is built as a JsonObject directly, so nativeSession is always present, set to JSON null
 * when session is null.
 */
suspend fun AgentsPlaceApi.setCloudSession(session: String?): JsonElement {
    if (session != null && (session.isEmpty() || session.length > 300)) {
        throw OverviewRead.refused("Chief couldn't name that session.")
    }
    return tools.call("chief_conversation_settings", kotlinx.serialization.json.JsonObject(
        mapOf("nativeSession" to (session?.let { ChiefJson.element(it) } ?: JsonNull)),
    ))
}
