package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A standing agent, as the overview gives it.
 */
class StandingHere(
    val agentId: String,
    val name: String,
    val handle: String?,
    val where: String,
    val schedule: String?,
) {
    init {
        pre(AgentsPlaceApi.isUuid(agentId) && name.isNotEmpty() && where.isNotEmpty()) {
            "a standing agent by its id, named, with where it runs"
        }
    }

    companion object {
        /**
         * One standing agent from its raw map, or null when it lacks the agent's id (an id
         * [AgentsPlaceApi] takes for a UUID), its name, or where it runs.
         */
        fun of(value: JsonElement): StandingHere? {
            // The id must pass the same UUID check as init, so a malformed id yields null here
            // instead of failing the precondition.
            val agentId = OverviewRead.id(value["agentId"])?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            val name = OverviewRead.words(value["name"], 200) ?: return null
            // Handle and schedule are optional; only a missing id, name or where drops the whole
            // agent.
            val handle = OverviewRead.words(value["handle"], 80)
            val where = OverviewRead.words(value["where"], 300) ?: return null
            val schedule = OverviewRead.words(value["schedule"], 120)
            return StandingHere(agentId, name, handle, where, schedule)
        }
    }
}
