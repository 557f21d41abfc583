package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadPage

/**
 * The rows of one open reply thread: its [root], the replies read for it, and each reply's quote
 * keyed by its lowercased message id.
 */
data class ChatThreadRows(
    val root: String,
    val page: ThreadPage?,
    val quotes: Map<String, String>,
) {
    /**
     * A reply from inside the thread goes to its composer: on the root a quote goes in (or the
     * composer takes focus); any other message gets a reply.
     */
    fun reply(thread: ChatThread, message: ThreadMessage, text: String) {
        val composer = thread.threadComposer ?: return
        val quote = text.takeIf { it.isNotEmpty() }
        if (!message.id.equals(root, ignoreCase = true)) composer.reply(message, quote)
        else if (quote != null) composer.insertReplyQuote(quote)
        else composer.requestFocus()
    }
}
