package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary

/** One line an agent has learned, with the way to unlearn it. */
class LearnedRow(
    val key: String,
    val words: String,
    val line: String,
    val forget: (suspend (ChiefApi, AgentSummary) -> Unit)?,
)
