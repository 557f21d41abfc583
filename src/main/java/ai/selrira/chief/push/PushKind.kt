package ai.selrira.chief.push

/** The kinds of push, each posting to its own Android channel so it can be tuned apart. */
enum class PushKind(private val title: String, val about: String) {
    QUESTIONS("Questions", "When Chief or an agent asks you something."),
    MESSAGES("Messages", "New messages in your conversations."),
    RUNS("Runs", "When a run fails."),
    WORK("Work", "Work that needs you, is new, or failed."),
    DIGEST("Daily digest", "Chief's summary of your day."),
    NOTICES("Notices", "What Chief tells you about your account."),
    REVIEWS("Reviews", "Requests Chief needs you to review."),
    TESTS("Tests", "The test notifications you send from Settings.");

    /** The channel id for this kind, with or without sound. */
    fun channel(sound: Boolean): String = "chief-${name.lowercase()}-${if (sound) "sound" else "quiet"}-v3"

    /** The channel's name as Android's settings show it. */
    fun name(sound: Boolean): String = if (sound) title else "$title, silent"

    companion object {
        /** The kind of a push's category; an unknown category is a notice. */
        fun of(category: String): PushKind = when {
            category.startsWith("AGENT_QUESTION_") || category == "session_waiting" -> QUESTIONS
            category == "MESSAGE" -> MESSAGES
            category == "RUN_FAILED" -> RUNS
            category.startsWith("STAFF_") -> WORK
            category == "DAILY_DIGEST" -> DIGEST
            category == "CAP_REQUEST" -> REVIEWS
            category == "TEST" -> TESTS
            else -> NOTICES
        }
    }
}
