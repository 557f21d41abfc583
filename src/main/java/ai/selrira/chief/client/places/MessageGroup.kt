package ai.selrira.chief.client.places

/** Which messages of a session are listed; [wire] is the `group` chief_inbox_list takes. */
enum class MessageGroup(val wire: String, val title: String, val empty: String) {
    FIRST("first", "Needs you", "Nothing needs you."),
    ALL("all", "All", "No messages yet.");
}
