package ai.selrira.chief.client.places

/** How a job ended, with its evidence. */
data class LogOutcome(val text: String, val evidence: List<String>)
