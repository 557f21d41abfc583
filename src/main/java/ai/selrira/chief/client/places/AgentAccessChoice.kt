package ai.selrira.chief.client.places

/** A review and the words that describe it. */
data class AgentAccessChoice(val review: String, val words: String)
