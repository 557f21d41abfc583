/*
 * Holds acquired, interpreted and gap lists plus mapped, displayed and remaining counts.
 */
package ai.selrira.chief.client.places

data class WorldCoverage(
    val acquired: List<String>,
    val interpreted: List<String>,
    val gaps: List<String>,
    val mapped: Int,
    val displayed: Int,
    val remaining: Int,
)
