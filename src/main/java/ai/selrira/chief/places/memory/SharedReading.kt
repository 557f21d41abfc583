package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.SharedPage
import ai.selrira.chief.contract.pre

/** Words written by someone else, opened and read here. An open page names the next page itself. */
class SharedReading(
    val handle: String,
    /** Was the original found? Only then does it have words. */
    val found: Boolean,
    val text: String,
    val next: String?,
) {
    init {
        pre(handle.isNotEmpty()) { "an original, by its handle" }
        // An original that was not found carries no text and no next page.
        pre(found || (text.isEmpty() && next == null)) { "only an original found has words" }
    }

    /** This page appended to what was already read. */
    fun appending(page: SharedPage): SharedReading {
        pre(found && page.found) { "pages of an original found" }
        // Text accumulates, while next comes only from the page just appended.
        return SharedReading(handle, found = true, text + page.text, page.next)
    }
}
