package ai.selrira.chief.client.places

/** How a conversation notifies. */
enum class NotificationMode(val raw: String) {
    DEFAULT("default"),
    MENTIONS("mentions"),
    MUTE("mute");

    companion object {
        fun of(raw: String?): NotificationMode? = entries.firstOrNull { it.raw == raw }
    }
}
