package ai.selrira.chief.client.places

/** The section a connection is listed in. */
enum class ConnectionGroup(val raw: String) {
    ACCOUNTS("accounts"),
    AGENTS("agents"),
    COMPUTERS("computers");

    companion object {
        fun of(raw: String?): ConnectionGroup? = entries.firstOrNull { it.raw == raw }
    }
}
