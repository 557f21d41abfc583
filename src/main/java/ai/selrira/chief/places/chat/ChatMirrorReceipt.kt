package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import java.time.Instant

/**
 * A card that was settled, named by its id and described in words.
 */
data class ChatMirrorReceipt(
    val cardId: String,
    /** The words shown for the settled card. */
    val words: String,
    val settledAt: Instant?,
) {
    init {
        // A non-empty cardId keeps the newestCard fallback from yielding an empty id.
        pre(cardId.isNotEmpty() && words.isNotEmpty()) { "a receipt names its card in words" }
    }
}
