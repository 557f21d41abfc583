package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** One line of a log. */
data class LogLine(
    val kind: LogKind,
    val at: String?,
    val t: Long,
    val text: String,
    val mark: LogMark,
    /** Which chapter, counting from 1. */
    val n: Long = 1,
) {
    /**
     * A blank line, a negative time or a chapter below 1 fails at construction.
     */
    init {
        pre(t >= 0 && text.isNotBlank() && n >= 1) {
            "a line has words, a time that is not negative and a chapter from 1"
        }
    }
}
