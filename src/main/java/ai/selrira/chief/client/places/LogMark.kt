package ai.selrira.chief.client.places

/** The mark a run log line carries; [glyph] is how it is drawn. */
enum class LogMark(val raw: String, val glyph: String) {
    WORK("work", "·"),
    NOTE("note", "–"),
    ASK("ask", "?"),
    COMMENT("comment", "“"),
    HANDOFF("handoff", "→"),
    LAPSE("lapse", "…"),
    DONE("done", "✓"),
    FAILED("failed", "✕");

    companion object {
        fun of(raw: String?): LogMark? = entries.firstOrNull { it.raw == raw }
    }
}
