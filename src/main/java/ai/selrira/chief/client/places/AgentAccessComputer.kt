package ai.selrira.chief.client.places

/** A computer and the reviews chosen for it. */
data class AgentAccessComputer(
    val id: String,
    val name: String,
    val choices: Map<String, AgentAccessChoice>,
)
