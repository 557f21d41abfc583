package ai.selrira.chief.client.places

/** A place on the Manage home; [id] is its place word, [title] and [question] its row. */
enum class ManageHomePlace(val id: String, val title: String, val question: String) {
    AGENTS("agents", "Agents", "Who works for you"),
    CONNECTIONS("connections", "Connections", "What Chief can reach"),
    SHARING("sharing", "Sharing", "What you have shared");

    companion object {
        fun of(id: String?): ManageHomePlace? = entries.firstOrNull { it.id == id?.lowercase() }
    }
}
