package ai.selrira.chief.client.places

/** Which sessions the directory lists: those seen live, or the history. */
enum class SessionDirectoryView(val wire: String) {
    OBSERVED("observed"),
    HISTORY("history");
}
