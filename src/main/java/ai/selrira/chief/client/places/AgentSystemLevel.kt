package ai.selrira.chief.client.places

/** How far a system agent may act: everything, or only its spaces; [fallback] names it when the server says nothing. */
enum class AgentSystemLevel(val raw: String, val fallback: String) {
    FULL("full", "Everything it can do"),
    SPACE("space", "Only its spaces");

    companion object {
        fun of(raw: String?): AgentSystemLevel? = entries.firstOrNull { it.raw == raw }
    }
}
