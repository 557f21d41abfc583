/*
 * Holds one conversation's notice copy and refuses to be built with empty words.
 */
package ai.selrira.chief.places.filing

import ai.selrira.chief.contract.pre

/** The notice's copy. */
class FilingNotice(
    val conversationId: String,
    val words: String,
) {
    init {
        pre(words.isNotEmpty()) { "a notice says something" }
    }
}
