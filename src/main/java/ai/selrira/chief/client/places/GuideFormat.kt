package ai.selrira.chief.client.places

/**
 * One expected shape for a value. [pattern] is a regular expression, [words] is what a
 * person reads instead of it. An unreadable pattern is treated as no constraint.
 */
data class GuideFormat(private val pattern: String, val words: String) {
    /**
     * Built once per instance. An invalid pattern leaves this null.
     */
    private val regex = try {
        // The group keeps an alternation like a|b anchored at both ends.
        Regex("^(?:$pattern)$")
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Whether [value] has that shape. A pattern this client cannot read accepts everything. */
    fun fits(value: String): Boolean = regex?.matches(value.trim()) ?: true
}
