package ai.selrira.chief.places.agents

/** How an [AgentsNote] is tinted. */
enum class AgentsNoteTone { OK, INFO, WARN, BAD, QUIET }
