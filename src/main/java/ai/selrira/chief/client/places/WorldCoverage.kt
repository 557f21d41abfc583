package ai.selrira.chief.client.places

/**
 * Mapped, displayed and remaining counts alongside acquired, interpreted and gap lists.
 */
data class WorldCoverage(
    val acquired: List<Any?>,
    val interpreted: List<Any?>,
    val gaps: List<Any?>,
    val mapped: Int,
    val displayed: Int,
    val remaining: Int,
)
