package ai.selrira.chief.places.agents

/** The headings session history is grouped under, in the order shown. */
enum class SessionGroup(val words: String) {
    NOW("Now"),
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    EARLIER("Earlier"),
}
