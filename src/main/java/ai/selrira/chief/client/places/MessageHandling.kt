package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * How a message is handled, in words, with an optional note.
 */
public data class MessageHandling(
    public val words: String,
    public val note: String?,
) {
    init {
        // The words must hold a non-space character; the note is unchecked.
        pre(words.isNotBlank()) { "handling in words" }
    }

}
