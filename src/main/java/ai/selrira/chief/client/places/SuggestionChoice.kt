package ai.selrira.chief.client.places

/** What the owner chose for a project suggestion. */
enum class SuggestionChoice(val raw: String) {
    TRACK("track"),
    ADD("add"),
    DISMISS("dismiss");

    companion object {
        fun of(raw: String?): SuggestionChoice? = entries.firstOrNull { it.raw == raw }
    }
}
