package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre
import java.util.UUID

/**
 * One highlight on the page: the target it points at, a fresh id, and optionally what it says.
 *
 * The target is a row (by stable key), a pending-suggestion row, or the notes.
 * Every instance gets its own id, so a repeat, even to the same target, is a new highlight.
 */
class ProjectsHighlight {

    /** The row (by stable key), the pending-suggestion row, or the notes. */
    val target: String

    /** What the highlight says, or null when it says nothing. Never empty. */
    val words: String?

    /** Unique per instance, so a repeat, even to the same target, is told apart by its id. */
    val id: String

    /**
     * Private, so the factories and saying() are the only ways in, and each builds a target that
     * passes the checks below.
     */
    private constructor(target: String, words: String?) {
        pre(target == "notes" || target.startsWith("project:") || target.startsWith("suggestion:")) { "a row, or the notes" }
        // An empty string fails here; saying("") is rejected rather than treated as saying
        // nothing.
        pre(words == null || words.isNotEmpty()) { "what it says has words" }
        this.target = target
        this.words = words
        // Drawn fresh on every construction, so project("a").saying("x") gets a different id from
        // project("a").
        this.id = UUID.randomUUID().toString()
    }

    /** The same target with the given words, as a new highlight with its own id. */
    fun saying(words: String): ProjectsHighlight = ProjectsHighlight(target, words)

    companion object {
        // The key is appended as given, so key "42" gives target "project:42".
        fun project(key: String): ProjectsHighlight = ProjectsHighlight("project:" + key, null)
        fun suggestion(id: String): ProjectsHighlight = ProjectsHighlight("suggestion:" + id, null)
        fun notes(): ProjectsHighlight = ProjectsHighlight("notes", null)
    }
}
