package ai.selrira.chief.client.places

/** Where a cap-writing run stands; [ended] once it can go no further. */
enum class RunStatus(val raw: String, val ended: Boolean) {
    RUNNING("running", false),
    WAITING("waiting", false),
    QUESTION("question", true),
    PREVIEW("preview", true),
    CHANGED("changed", true),
    MADE("made", true),
    FAILED("failed", true),
    INTERRUPTED("interrupted", true),
    STOPPED("stopped", true);

    companion object {
        fun of(raw: String?): RunStatus? = entries.firstOrNull { it.raw == raw }
    }
}
