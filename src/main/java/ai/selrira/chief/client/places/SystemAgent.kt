/*
 * Builds an agent from a JSON element sent by Core, clearing or defaulting any field that fails
 * its checks instead of rejecting the whole agent. of reads each field through bounded readers,
 * keeps connectPath and agentId only when cross-field checks pass, and falls back for level,
 * shownName and levelWords. It returns null only when the name can't be read. The init rules then
 * hold for anything of builds, and the derived flags read from the stored fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * An agent as Core sends it.
 *
 * [name] is the agent's handle; [shownName] is the label a person sees, and
 * equals [name] when no label is given.
 */
class SystemAgent(
    val name: String,
    val agentId: String?,
    val shownName: String,
    val joined: Boolean,
    val paused: Boolean,
    val level: AgentSystemLevel,
    val levelWords: String,
    val channels: List<String>,
    val warnings: List<String>,
    val fullUntil: String?,
    val levelNote: String?,
    private val fullWarning: String?,
    /** Whether this agent reaches its Chief. */
    val reachesChief: Boolean,
    val reachNote: String?,
    private val connectPath: String?,
) {
    init {
        pre(name.isNotEmpty() && shownName.isNotEmpty() && levelWords.isNotEmpty()) {
            "an agent has a name, the name it goes by and its level in words"
        }
        // This rule and the next two match what of clears, so of never passes a value they reject.
        pre(agentId == null || joined) { "only an agent that joined has an id in Core" }
        pre(!reachesChief || reachNote == null) { "a note only for one that doesn't reach its Chief" }
        pre(connectPath == null || (reachesChief && AgentSystemWords.SEGMENT.matches(name))) {
            "only one that reaches its Chief is connected, by a name a path holds"
        }
    }

    /** Whether this agent can be renamed: it joined and has an id. */
    val renames: Boolean get() = joined && agentId != null

    /** Whether this agent has a connect path. */
    val connects: Boolean get() = connectPath != null

    /**
     * Example: name "scout" with shownName "Scout" gives true, and a missing label gives false
     * because shownName falls back to name.
     */
    val renamed: Boolean get() = shownName != name

    companion object {
        /**
         * The caps are applied before invalid or duplicate entries are dropped, so fewer than 32
         * channels or 10 warnings may survive.
         */
        const val MAX_CHANNELS = 32
        const val MAX_WARNINGS = 10

        fun of(value: JsonElement, keyId: String): SystemAgent? {
            val name = OverviewRead.words(value["name"], 64) ?: return null
            val level = AgentSystemLevel.of(value["level"].string)
                ?: AgentSystemLevel.SPACE
            val joined = value["joined"].bool == true
            val reaches = value["reachesChief"].bool == true
            var connectPath = OverviewRead.id(value["connectPath"])
            // The path is kept only when the agent reaches its Chief, both keyId and name match
            // SEGMENT, and the sent path equals the one built from them. Any other path is dropped
            // rather than trusted.
            if (connectPath == null || !reaches || !AgentSystemWords.SEGMENT.matches(keyId) ||
                !AgentSystemWords.SEGMENT.matches(name) ||
                connectPath != AgentSystemWords.connectPath(keyId, name)
            ) {
                connectPath = null
            }
            var agentId = OverviewRead.id(value["agentId"])
            // An id survives only for a joined agent whose id passes isUuid. It is then lowercased
            // when the agent is built.
            if (agentId != null && !(joined && AgentsPlaceApi.isUuid(agentId))) {
                agentId = null
            }
            return SystemAgent(
                name = name,
                agentId = agentId?.lowercase(),
                shownName = OverviewRead.words(value["shownName"], 80)
                    ?: OverviewRead.words(value["label"], 80) ?: name,
                joined = joined,
                paused = value["paused"].bool == true,
                level = level,
                levelWords = OverviewRead.words(value["levelWords"], 60) ?: level.fallback,
                channels = (value["channels"].array ?: emptyList())
                    .take(MAX_CHANNELS).mapNotNull { OverviewRead.id(it)?.takeIf { n -> n.length <= 40 } }.distinct(),
                warnings = (value["warnings"].array ?: emptyList())
                    .take(MAX_WARNINGS).mapNotNull { OverviewRead.words(it, 500) },
                fullUntil = OverviewRead.words(value["fullUntil"], 40)
                    ?.takeIf { level == AgentSystemLevel.FULL },
                levelNote = OverviewRead.words(value["levelNote"], 500),
                fullWarning = OverviewRead.words(value["fullWarning"], 1000),
                reachesChief = reaches,
                reachNote = if (reaches) null else OverviewRead.words(value["reachNote"], 500),
                connectPath = connectPath,
            )
        }
    }
}
