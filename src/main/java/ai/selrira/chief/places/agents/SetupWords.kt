package ai.selrira.chief.places.agents

/**
 * The setup page's words: the harnesses' names and a model's row label.
 */
object SetupWords {
    /** The harness names this page shows: one word per harness. */
    val HARNESS_NAMES: Map<String, String> = mapOf(
        "claude" to "Claude Code",
        "codex" to "Codex",
        "hosted" to "Chief in the cloud",
    )

    /** A model's row label, marked when the model is on Chief's list. */
    fun modelLabel(label: String, safety: Boolean): String = if (safety) "$label (Chief's list)" else label
}
