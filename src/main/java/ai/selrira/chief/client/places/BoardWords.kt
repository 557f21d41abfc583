package ai.selrira.chief.client.places

import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.util.UUID

/*
 * The words the board shows.
 */
object BoardWords {

    /** The board's sections, in order. */
    val SECTIONS = listOf("Waiting on a person", "Now", "Ready for someone to take", "Done")

    /** The groups of your own work, in order. */
    val YOURS_GROUPS = listOf("Now", "Ready", "Waiting on you", "Done")

    /** "Work board" on its own, and a count of what is in progress on it. */
    fun boardSegment(inProgress: Int, atLeast: Boolean): String {
        pre(inProgress >= 0) { "a count" }
        // (3, true) gives "Work board, 3+ in progress"; zero drops the count whatever atLeast is.
        return if (inProgress > 0) {
            "Work board, $inProgress${if (atLeast) "+" else ""} in progress"
        } else {
            "Work board"
        }
    }

    /** The kinds of thing a run can need, and their words. */
    val NEEDS = listOf(
        "answer" to "Answer",
        "memory" to "From memory",
        "start_work" to "Repository work",
        "sends_as_you" to "Sends as you",
        "spends_or_deletes" to "Spends or deletes",
        "gives_access" to "Gives access",
    )

    /** The named spaces have nothing on the board. */
    fun nothingIn(names: List<String>): String {
        pre(names.isNotEmpty() && names.none { it.isBlank() }) { "named spaces" }
        return "Nothing on the board in: ${names.joinToString(", ")}."
    }

    /**
     * An unknown kind is shown as its own raw string.
     */
    fun needs(kind: String): String = NEEDS.firstOrNull { it.first == kind }?.second ?: kind

    /** What a need asks for on this machine, or null when it asks for nothing. */
    fun needsWords(kind: String): String? = when (kind) {
        "memory" -> "needs Memory"
        "start_work" -> "needs Folders"
        else -> null
    }

    /** What a decision means for whoever takes the work up next. */
    fun fact(kind: String): String? = when (kind) {
        "gives_access" ->
            "Whoever takes it, their agent asks them first: it gives someone access."

        "spends_or_deletes" ->
            "Whoever takes it, their agent asks them first: it spends money or deletes something."

        "sends_as_you" ->
            "Whoever takes it, their agent asks them first: it sends as them."

        else -> null
    }

    /**
     * One line, however long the source was, and marked when it was cut.
     */
    fun oneLine(text: String, limit: Int): String {
        // Every run of whitespace, newlines included, becomes one space, so the result is a single
        // line.
        val whole = text.trim().split(Regex("\\s+")).joinToString(" ")
        if (whole.length <= limit) return whole
        val cut = whole.take(limit)
        // Backs off to the last space so no word is split, keeping the hard cut when there is
        // none; "alpha beta gamma" at limit 12 gives "alpha beta…".
        val word = cut.substringBeforeLast(' ', cut)
        // The ellipsis is the one character over limit that the check allows.
        return "$word…".also { post(!it.contains('\n') && it.length <= limit + 1) { "one short line" } }
    }

    /** A fresh random key, prefixed "app:". */
    fun key(): String = "app:${UUID.randomUUID()}"
}
