/*
 * Plain value holder for a setup result; as a data class, two instances are equal when all five
 * fields match.
 */
package ai.selrira.chief.client.places

data class AgentSetupMade(
    val agent: String?,
    val problem: String?,
    val applied: List<String>,
    val undoChange: String?,
    val firstRunChange: String?,
)
