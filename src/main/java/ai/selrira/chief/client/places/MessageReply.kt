package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import java.time.Instant

/**
 * A reply on a message: what was said and who answered, with optional words and time.
 */
public data class MessageReply(
    public val said: String,
    public val fromName: String,
    public val words: String?,
    public val at: Instant?,
) {
    init {
        // Both said and fromName must hold a non-space character; words and at may be null.
        pre(said.isNotBlank() && fromName.isNotBlank()) { "a reply says who answered" }
    }

}
