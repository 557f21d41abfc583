package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.CommandUse
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.stream.StreamWords
import java.time.Instant

/** The words shown where a command use is asked for. */
object CommandReviewWords {
    /** The allow button: this one use, once. */
    const val PASS_ONCE = "Allow once"

    const val DENY = "Deny"

    fun page(useId: String): String {
        // An empty id would make the path end at "/waiting/uses/", naming no use.
        pre(useId.isNotEmpty()) { "a use by its id" }
        return "/waiting/uses/$useId"
    }

    /** Who asks, and for what. */
    fun asks(use: CommandUse): String = "${use.who} asks to use ${use.cap}"

    /** Where the command runs. `⟦ ⟧` marks a character that doesn't show. */
    fun runs(folder: String): String {
        // Blank is refused, not just empty, because a folder of only spaces would read as nothing
        // in this sentence.
        pre(folder.isNotBlank()) { "the folder it starts in" }
        return "This runs on your computer as you, starting in $folder." +
            " A mark in ⟦ ⟧ stands for what doesn't show, such as a line break."
    }

    /** What lapsing means. */
    fun lapses(at: Instant): String = "No answer by ${StreamWords.full(at)} is a no."
}
