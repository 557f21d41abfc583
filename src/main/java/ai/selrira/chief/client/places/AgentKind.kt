package ai.selrira.chief.client.places

/** What kind of agent a row is. */
enum class AgentKind(val raw: String) {
    ASSISTANT("assistant"),
    HARNESS("harness"),
    STANDING("standing");

    companion object {
        /** An unknown or missing kind reads as a standing agent. */
        fun of(raw: String?): AgentKind = entries.firstOrNull { it.raw == raw } ?: STANDING
    }
}
