package ai.selrira.chief.places.agents

/**
 * A field of a setup draft that the review edits in a dialog: its title, the draft field (and the
 * review section) it changes, and how many characters it takes.
 */
enum class Edit(val title: String, val part: String, val limit: Int) {
    NAME("Name", "name", 80),
    JOB("Job", "job", 40_000),
    CADENCE("When it runs", "cadence", 500),
    MAILBOX("Mailbox it reads", "personalMail", 320),
    PUBLIC_SEARCHES("Public searches", "publicSearches", 4_000),
    PUBLIC_PAGES("Public pages", "publicPages", 4_000),
    ;

    /** The draft field a save writes. */
    val field: String get() = part
}
