package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

/**
 * The reading controls at the boundary: which of your accounts it puts
 * on reading cards, which it answers from over the web, its paused
 * state and how much history it keeps. JSON is the package only behind
 * [AgentReadingChoices] and [AgentReading].
 */

/** The reading controls of this agent, or null when the detail omitted
 * them. */
val AgentDetail.reading: AgentReading? get() = AgentReading.of(readingValue)

/** Whether this capability card is about the agent's reading surface. */
val AgentCapCard.isReading: Boolean get() = kind == "reading"

/** Reads the selectable accounts and the reading settings of [agent]. */
suspend fun AgentsPlaceApi.readingChoices(agent: String): AgentReadingChoices? {
    // Checked before the call, so a malformed ref never reaches the server.
    pre(AgentsPlaceApi.isRef(agent)) { "an agent is named by its id or @slug" }
    val value = tools.call(
        "chief_agent_show",
        ChiefJson.objectOf("agent" to agent, "readingChoices" to true),
    )
    return AgentReadingChoices.of(value)
}

/** Saves one change and reads back the resulting settings from the
 * server; throws when the reply carries no readable settings. */
suspend fun AgentsPlaceApi.setReading(change: AgentReadingChange): AgentReading {
    val value = tools.call("chief_agent_reading", change.json())
    // Settings come from the reply's "reading" field, while readingChoices parses the whole reply.
    // An unreadable reply throws with the tool's name rather than returning a guessed saved state.
    return AgentReading.of(value["reading"])
        ?: throw ChiefError.unreadable("chief_agent_reading")
}
