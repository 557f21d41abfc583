/*
 * Turns one JSON object into a checked description of a key and the agents on it. The companion's
 * of bounds each field's length, fills defaults for optional fields and hands the values to the
 * constructor. The constructor's init then requires a non-empty id, name, system name and place,
 * and distinct agent names. found is read from state afterwards.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One machine of the person's, read once.
 */
class SystemKey(
    val keyId: String,
    val handle: String?,
    val name: String,
    val system: String,
    val systemName: String,
    val local: Boolean,
    val machine: String?,
    val host: String?,
    val where: String,
    val state: String,
    val version: String?,
    val versionOk: Boolean,
    val health: String,
    val warnings: List<String>,
    val agents: List<SystemAgent>,
    val setAside: Boolean,
    val deviceId: String?,
) {
    /**
     * These checks apply to every caller, not only of.
     */
    init {
        pre(keyId.isNotEmpty() && name.isNotEmpty() && systemName.isNotEmpty() && where.isNotEmpty()) {
            "a key has its id, name, system and place"
        }
        pre(agents.map { it.name }.toSet().size == agents.size) { "each agent once" }
    }

    /**
     * Only the state "found" counts, so "on" and "off" both give false.
     */
    val found: Boolean get() = state == "found"

    companion object {
        /**
         * Reads one key off the wire; null when its id or name is missing. Unknown states and
         * health values fall back to "off" and "unchecked", and agents keep their first name.
         */
        fun of(value: JsonElement?): SystemKey? {
            // A key id over 40 characters is treated like a missing one, and the whole key is not
            // read.
            val keyId = OverviewRead.id(value["keyId"])?.takeIf { it.length <= 40 } ?: return null
            val name = OverviewRead.words(value["name"], 200) ?: return null
            // Any mode other than "local", including a missing one, counts as not local, which
            // later decides whether where falls back to machine or host.
            val local = value["mode"].string == "local"
            val machine = OverviewRead.words(value["machine"], 200)
            val host = OverviewRead.words(value["host"], 300)
            // At most 32 agents are read. Those SystemAgent.of cannot read are dropped, then any
            // sharing a name with an earlier agent, so the init check on unique names holds.
            val agents = (value["agents"].array ?: emptyList<JsonElement>())
                .take(32)
                .mapNotNull { SystemAgent.of(it, keyId) }
                .distinctBy { it.name }
            // versionOk is true unless the wire says false, so a missing value counts as fine.
            return SystemKey(
                keyId = keyId,
                handle = OverviewRead.id(value["handle"]),
                name = name,
                system = OverviewRead.id(value["system"]) ?: "hermes",
                systemName = OverviewRead.words(value["systemName"], 60) ?: "Hermes",
                local = local,
                machine = machine,
                host = host,
                where = OverviewRead.words(value["where"], 300) ?: if (local) machine ?: "a computer" else host ?: "a server",
                state = value["state"].string?.takeIf { it in setOf("found", "on", "off") } ?: "off",
                version = OverviewRead.words(value["version"], 40),
                versionOk = value["versionOk"].bool != false,
                health = value["health"].string?.takeIf {
                    // A health outside these five, or a missing one, becomes "unchecked". deviceId
                    // is kept only when it is a UUID, and it is lowercased.
                    it in setOf("ok", "unreachable", "refused", "too_old", "unchecked")
                } ?: "unchecked",
                warnings = (value["warnings"].array ?: emptyList<JsonElement>())
                    .take(20).mapNotNull { OverviewRead.words(it, 500) },
                agents = agents,
                setAside = value["setAside"].bool == true,
                deviceId = OverviewRead.id(value["deviceId"])?.takeIf { AgentsPlaceApi.isUuid(it) }?.lowercase(),
            )
        }
    }
}
