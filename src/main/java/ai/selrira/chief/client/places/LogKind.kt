package ai.selrira.chief.client.places

/** What a run log line is. */
enum class LogKind(val raw: String) {
    STEP("step"),
    MILESTONE("milestone"),
    EVENT("event");

    companion object {
        fun of(raw: String?): LogKind? = entries.firstOrNull { it.raw == raw }
    }
}
