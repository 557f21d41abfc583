package ai.selrira.chief.places.agents

/** Where the agents to add run: the answers on "Add where agents run". */
enum class AgentPlace(val raw: String, val title: String, val words: String, val action: String) {
    COMPUTER("computer", "A computer", "A Mac you use. Chief Desktop signs it in.", "Download Chief Desktop"),
    SERVER("server", "A server", "Linux or a Mac you reach from a terminal.", "Copy the server command"),
    GATEWAY("gateway", "An agent system's gateway", "Hermes or OpenClaw at a public address.", "Connect"),
    ;

    companion object {
        /** The place a link's `place=` names; a missing or unknown one is a computer. */
        fun of(raw: String?): AgentPlace = entries.firstOrNull { it.raw == raw } ?: COMPUTER
    }
}
