package ai.selrira.chief.client.places

/** An agent's computer access as of a revision. */
data class AgentAccessReceipt(val agentId: String, val revision: Long, val access: AgentComputerAccess)
