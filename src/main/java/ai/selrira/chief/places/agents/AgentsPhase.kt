package ai.selrira.chief.places.agents

/** Where a read of the place stands. */
enum class AgentsPhase { IDLE, LOADING, LOADED, FAILED }
