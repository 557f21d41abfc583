package ai.selrira.chief.places.chat

/** The receipt shown once words are marked as feedback for an agent. */
object ChatAgentFeedbackWords {
    /** What the chat shows once feedback has been marked for [handle]. */
    fun marked(handle: String): String =
        "Marked as feedback. $handle reads your words every run until it answers them."
}
