package ai.selrira.chief.client.places

/** When a cap asks its owner before it acts. */
enum class AskBefore(val wire: String) {
    NEVER("never"),
    CHANGES("changes"),
    ALWAYS("always");

    companion object {
        fun of(raw: String?): AskBefore? = entries.firstOrNull { it.wire == raw }
    }
}
