package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * How many replies a root has, and when last, in the space — `N replies · last <time>` — and the
 * labels of an open thread.
 */
object ChatRepliesWords {

    /** How a root with [count] replies is counted: `1 reply`, `4 replies`. */
    fun replies(count: Int): String {
        pre(count >= 1) { "a root with replies" }
        return if (count == 1) "1 reply" else "$count replies"
    }

    /**
     * The reply line under a root: the count, when the last reply came, how many are new, and
     * whether Chief is working, on one line.
     */
    fun line(count: Int, ago: String?, unread: Int, working: Boolean): String {
        pre(count >= 1 && unread >= 0) { "a root with replies and a count of unread" }
        pre(ago == null || ago.isNotBlank()) { "a time in words" }
        // Example: line(4, "2h ago", 1, false) gives "4 replies · last 2h ago · 1 new".
        val text = buildString {
            append(replies(count))
            if (ago != null) append(" · last $ago")
            if (unread > 0) append(" · $unread new")
            if (working) append(" · Chief working")
        }
        // A newline inside ago fails here, since the earlier check only rejects a blank one.
        check(ContractKind.POSTCONDITION, text.startsWith(replies(count)) && '\n' !in text) { "one line" }
        return text
    }

    /** The reply line naming whom the reply answers: the root's author. */
    fun replying(name: String): String {
        pre(name.isNotBlank()) { "the root's author, named" }
        return "Replying to $name"
    }

    /** The label of the inline reply region, from the root's first words; this only prefixes and
     * bounds them. */
    fun region(firstWords: String): String {
        pre(firstWords.isNotBlank()) { "the root's first words" }
        val label = "Thread: ${firstWords.take(80)}"
        // 88 is the eight characters of "Thread: " plus the 80 kept.
        check(ContractKind.POSTCONDITION, label.length <= 88) { "a bounded label" }
        return label
    }
}
