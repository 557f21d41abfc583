package ai.selrira.chief.places.agents

import ai.selrira.chief.shell.Place

/** The four parts of the Agents place, each shown under its own shell place. */
enum class AgentsPart(val place: Place) {
    AGENTS(Place.AGENTS),
    SESSIONS(Place.SESSIONS),
    COMPUTERS(Place.COMPUTERS),
    MESSAGES(Place.MESSAGES),
}
