package ai.selrira.chief.places.agents

/**
 * A change the user can make to a system agent.
 */
public sealed class SystemAgentChange {
    /** Pauses the agent. */
    public object Pause : SystemAgentChange()

    /** Resumes a paused agent. */
    public object Resume : SystemAgentChange()

    /** Removes the agent. */
    public object Remove : SystemAgentChange()
}
