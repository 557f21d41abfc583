package ai.selrira.chief.client.places

/** One page of an agent's runs and the cursor to ask for the next. */
class AgentRunPage internal constructor(
    val runs: List<AgentRun>,
    val next: String?,
)
