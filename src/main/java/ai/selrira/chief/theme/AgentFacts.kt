package ai.selrira.chief.theme

/**
 * An agent's kind, wake and face.
 * The device Chief is matched by its contract (kind or wake), never by assuming its id, so it works
 * for any owner without hardcoding an agent.
 */
class AgentFacts(
    private val kind: String?,
    private val wake: String?,
    val face: String?,
) {
    /**
     * Either field alone is enough. Both null means not the Chief.
     */
    val isChief: Boolean
        get() = kind == "assistant" || wake == "device_chief"
}
