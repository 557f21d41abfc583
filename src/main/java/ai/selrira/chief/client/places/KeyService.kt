package ai.selrira.chief.client.places

/** An account service a connection is made with; [raw] is the `service` chief_key_add takes. */
enum class KeyService(val raw: String) {
    GOOGLE("google"),
    MICROSOFT("microsoft"),
    DROPBOX("dropbox"),
    EVERNOTE("evernote"),
    TELEGRAM("telegram"),
    OFFICIAL_MCP("official_mcp"),
    LOCAL("local");

    companion object {
        /** The account service a way names, or null when it names none. */
        fun ofAccount(raw: String?): KeyService? =
            entries.firstOrNull { it.raw == raw && it != OFFICIAL_MCP && it != LOCAL }
    }
}
