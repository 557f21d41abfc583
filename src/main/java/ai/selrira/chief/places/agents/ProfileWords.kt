package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentMemoryHead

/** The settled words Profile shows. */
object ProfileWords {

    /** The question a removal waits on. */
    fun removeTitle(label: String): String = "Remove $label from this agent?"

    /**
     * The correct line a memory shows: which version the correction will make, and what saving it
     * does. The agent reads the words at its next run.
     */
    fun correctLine(version: Int): String =
        "Version $version. Correct what it got wrong in your own words; saving makes version " +
            "${version + 1}, and the agent reads it at its next run."

    /**
     * The line a memory shows: its name, then the version and when it was last updated, where known.
     */
    fun memoryLine(head: AgentMemoryHead): String = (
        listOf(head.name) + listOfNotNull(
            head.version?.let { "version $it" },
            head.updatedAt?.let { AgentsWords.time(it) },
        )
        ).joinToString("")

}
