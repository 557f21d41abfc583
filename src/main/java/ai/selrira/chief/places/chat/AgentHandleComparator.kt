/*
 * Gives agent summaries a case-blind order by handle.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.AgentSummary

/** Sorts agents by handle, ignoring case. */
class AgentHandleComparator : Comparator<AgentSummary> {
    /**
     * Handles that differ only in case compare as equal.
     */
    override fun compare(
        a: AgentSummary,
        b: AgentSummary,
    ) = compareBy<AgentSummary> { it.handle.lowercase() }.compare(a, b)
}
