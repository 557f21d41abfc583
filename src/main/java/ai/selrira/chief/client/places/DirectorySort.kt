package ai.selrira.chief.client.places

/** How a sidebar section is ordered. */
enum class DirectorySort(val wire: String) {
    RECENT("recent"),
    AZ("az"),
    MANUAL("manual");

    companion object {
        /** An unknown or missing sort reads as most recent first. */
        fun of(raw: String?): DirectorySort = entries.firstOrNull { it.wire == raw } ?: RECENT
    }
}
