package ai.selrira.chief.places.chat

import kotlin.comparisons.compareValues

/**
 * Orders pairs by when their first element was last served; equal times compare as 0.
 */
private class LastServedComparator(private val coordinator: ConversationFreshnessCoordinator) : Comparator<Pair<*, *>> {
    /**
     * Least recently served first; a conversation never served counts as 0.
     */
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int =
        compareValues(coordinator.lastServed[a.first] ?: 0L, coordinator.lastServed[b.first] ?: 0L)
}
