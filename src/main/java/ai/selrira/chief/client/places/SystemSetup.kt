package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A system to set up, where it is and what it needs.
 *
 * When the place gives no name for the system, [AgentSystemWords] picks one.
 */
class SystemSetup(
    val keyId: String,
    val system: String,
    val systemName: String,
    val where: String,
    val deviceId: String?,
    val version: String?,
    val needs: SetupNeeded,
    val words: String,
) {
    init {
        // systemName, deviceId and version are not checked here.
        pre(
            keyId.isNotEmpty() && system.isNotEmpty() && where.isNotEmpty() && words.isNotEmpty()
        ) { "a system, where it is and what it needs" }
    }

    companion object {
        /**
         * Reads one setup off the wire; null when a required field is missing, too long, or
         * names a need that is not known.
         */
        fun of(value: JsonElement): SystemSetup? {
            val keyId = OverviewRead.id(value["keyId"])?.takeIf { it.length <= 40 } ?: return null
            // The setup value must equal the raw of one SetupNeeded entry; otherwise the whole
            // setup is dropped.
            val needs = value["setup"].string.let { raw -> SetupNeeded.entries.firstOrNull { it.raw == raw } }
                ?: return null
            val system = OverviewRead.id(value["system"])?.takeIf { it.length <= 40 } ?: return null
            // where defaults to "a computer", and systemName comes from AgentSystemWords. A
            // missing setupWords returns null from inside the argument list, so no object is
            // built. deviceId is kept only as a UUID, lowercased.
            return SystemSetup(
                keyId = keyId,
                system = system,
                systemName = OverviewRead.words(value["systemName"], 60) ?: AgentSystemWords.name(system),
                where = OverviewRead.words(value["where"], 300) ?: "a computer",
                deviceId = OverviewRead.id(value["deviceId"])?.takeIf { AgentsPlaceApi.isUuid(it) }?.lowercase(),
                version = OverviewRead.words(value["version"], 40),
                needs = needs,
                words = OverviewRead.words(value["setupWords"], 200) ?: return null,
            )
        }
    }
}
