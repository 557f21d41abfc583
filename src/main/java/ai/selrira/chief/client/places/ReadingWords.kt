package ai.selrira.chief.client.places

/**
 * The words that stand in for each reading level of [AgentReading].
 */
public object ReadingWords {
    /**
     * The user-facing label for [mode].
     *
     * ### Postconditions
     * The result is exactly one of the screen's display words.
     */
    fun mode(mode: AgentReading.Mode): String =
        when (mode) {
            // The when has no else branch, so a new Mode value must get its own line here before
            // this compiles.
            AgentReading.Mode.ALL -> "All of your memory"
            AgentReading.Mode.SOME -> "Only what you choose"
            AgentReading.Mode.NONE -> "Nothing of yours"
        }
}
