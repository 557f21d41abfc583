package ai.selrira.chief.client.places

/** The tone a status is shown in. */
enum class StatusTone(val raw: String) {
    OK("ok"),
    WARN("warn"),
    QUIET("quiet");

    companion object {
        fun of(raw: String?): StatusTone = entries.firstOrNull { it.raw == raw } ?: QUIET
    }
}
