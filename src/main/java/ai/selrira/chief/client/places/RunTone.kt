package ai.selrira.chief.client.places

/** The tone of a run line. */
enum class RunTone(val raw: String) {
    WORK("work"),
    DONE("done"),
    PROBLEM("problem");

    companion object {
        fun of(raw: String?): RunTone = entries.firstOrNull { it.raw == raw } ?: WORK
    }
}
