package ai.selrira.chief.places.keys

/** What a key is: the service or the custody behind it, as the page words and draws it. */
enum class KeyKind(vararg val names: String) {
    GOOGLE("google", "gmail"),
    MICROSOFT("microsoft", "outlook"),
    DROPBOX("dropbox"),
    EVERNOTE("evernote"),
    TELEGRAM("telegram"),
    MEMORY("memory"),
    CONVERSATIONS("conversation", "conversations"),
    PRACTICE("practice"),
    LOCAL("local"),
    MCP("mcp"),
    CONNECTOR("connector"),
    AGENT_SYSTEM("agent_system"),
    WEBHOOK("webhook"),
    OTHER;

    companion object {
        /** The kind a key's adapter names; [OTHER] when it names none of these. */
        fun ofAdapter(adapter: String): KeyKind = entries.firstOrNull { adapter.lowercase() in it.names } ?: OTHER

        /** The kind a key's service names; [OTHER] when there is none or it names none of these. */
        fun ofService(service: String?): KeyKind = service?.let(::ofAdapter) ?: OTHER
    }
}
