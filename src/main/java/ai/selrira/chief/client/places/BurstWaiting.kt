package ai.selrira.chief.client.places

/** What a burst of filing waits on. */
enum class BurstWaiting(val raw: String) {
    BUDGET("budget");

    companion object {
        fun of(raw: String?): BurstWaiting? = entries.firstOrNull { it.raw == raw }
    }
}
