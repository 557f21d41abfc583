package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.util.Locale

/**
 * The one rule that decides which messages are replies, so the view shapes a list rather than
 * reasoning about it.
 *
 * # The holding
 *
 * A message is a reply if it is not the root itself and its `thread_root` is either this thread
 * or not set.
 *
 * # Order
 *
 * By `seq` ascending, then by `at`, **then by where the message sat in the list**. A message
 * without a sequence sorts last (`Int.MAX_VALUE`), and the third key keeps such messages in the
 * order they were handed over.
 *
 * # Who said it
 *
 * Whether the root is the reader's own is decided by [ChatSpeaker], not restated here.
 */
object ChatReplies {

    fun flatten(root: String, thread: List<ThreadMessage>): List<ChatReplyRow> {
        pre(ChatApi.isUuid(root)) { "a root, by its exact id" }
        // Built from the whole page, root and other threads included, so a parent outside this
        // thread can still be quoted. A repeated id keeps its last copy here.
        val byId = thread.associateBy { it.id.lowercase() }
        // Keeps each message once, by id.
        val seen = HashSet<String>()
        // Duplicates are dropped after the root and thread filters, so the first kept copy of an
        // id wins. Example: seq 3, null, 1 come out as 1, 3, null.
        val replies = thread
            .filter { it.id.lowercase() != root.lowercase() }
            .filter { it.threadRoot == null || it.threadRoot.equals(root, ignoreCase = true) }
            .filter { seen.add(it.id.lowercase()) }
            .withIndex()
            .sortedWith(compareBy({ it.value.seq ?: Int.MAX_VALUE }, { it.value.at }, { it.index }))
            .map { it.value }
            .map { message ->
                val replyTo = message.replyTo?.lowercase()
                val quote = when {
                    // A reply to the root, or to nothing, needs no quote.
                    replyTo == null || replyTo == root.lowercase() -> null
                    // The preview the sender sent comes first; otherwise the parent is quoted
                    // from this page, if it is on it.
                    else -> message.replyPreview?.label ?: byId[replyTo]?.let { quoteOf(it) } ?: "An earlier message"
                }
                ChatReplyRow(message, quote)
            }

        post(replies.none { it.message.id.equals(root, ignoreCase = true) }) {
            "the root is never drawn as its own reply"
        }
        post(replies.all { it.message.threadRoot == null || it.message.threadRoot.equals(root, ignoreCase = true) }) {
            "every row is of this root"
        }
        post(replies.map { it.message.id.lowercase() }.toSet().size == replies.size) {
            "each message once"
        }
        // Checks seq only; equal seq values are ordered by at, then by position in the input.
        post(replies.zipWithNext().all { (a, b) ->
            (a.message.seq ?: Int.MAX_VALUE) <= (b.message.seq ?: Int.MAX_VALUE)
        }) { "oldest first" }
        return replies
    }

    /** What a quoted bubble reads: who said the parent and its first line. Bounded, so a long
     * parent cannot fill the screen. */
    fun quoteOf(message: ThreadMessage): String {
        val who = message.agent ?: message.authorName ?: "Someone"
        val line = firstLine(message)
        val quote = "$who: $line"
        // The 2 is the length of the ": " separator.
        check(ContractKind.POSTCONDITION, quote.isNotEmpty() && quote.length <= who.length + 2 + 120) { "a bounded quote" }
        return quote
    }

    /** The first line that says anything, from the run summary if there is one, else the text,
     * cut to 120 characters; a message with no words is named by what it carries. */
    fun firstLine(message: ThreadMessage): String {
        // A run summary that is present but blank hides the text, so the label below is used.
        val current = message.runSummary?.summary ?: message.text
        val line = current.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        val shown = line.ifEmpty {
            when {
                message.voiceMemos.isNotEmpty() -> "a voice memo"
                message.photos > 0 -> "a photo"
                else -> "a message"
            }
        }.take(120)
        check(ContractKind.POSTCONDITION, shown.isNotEmpty() && shown.length <= 120 && '\n' !in shown) { "one bounded line" }
        return shown
    }

    /** Who said the root, by name. The speaker holding decides whose turn it is; the name is never
     * inferred from a prefix on the text. */
    fun authorName(root: ThreadMessage, currentUserId: String?): String {
        val mine = ChatSpeaker.isMine(root, currentUserId)
        // An agent name wins even when the root is the reader's own.
        val who = root.agent
            ?: if (mine) "you" else root.authorName?.takeIf { it.isNotBlank() } ?: "them"
        check(ContractKind.POSTCONDITION, who.isNotBlank()) { "a name" }
        return who
    }

    /** The id of the oldest of the [readCount] newest replies, which are the unread ones, or null
     * when that count is zero or larger than the list. Ids, because a message is never an index
     * that shifts when a page lands. */
    fun firstUnread(flat: List<ChatReplyRow>, readCount: Int): String? {
        pre(readCount >= 0) { "a count of unread replies" }
        // Example: five replies with readCount 2 give flat[3], the older of the last two.
        val id = if (readCount in 1..flat.size) flat[flat.size - readCount].message.id else null
        post(id == null || flat.any { it.message.id == id }) { "one of the replies" }
        return id
    }
}
