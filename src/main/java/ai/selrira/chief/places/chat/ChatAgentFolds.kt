package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.mutableStateMapOf

/** Which folded runs of agent messages the speaker has opened. Membership lives in
 *  process state, keyed by the conversation and the run's first message. */
object ChatAgentFolds {
    /**
     * Values are read-only sets replaced whole, so every change is a put that the state map
     * reports to Compose readers.
     */
    private val runsOpen = mutableStateMapOf<String, Set<String>>()

    /** Whether the run opening at [first] in [conversation] is open. */
    fun isOpen(conversation: String, first: String): Boolean = runsOpen[conversation]?.contains(first) == true

    /** The conversation's open runs, by their first message. */
    fun opened(conversation: String): Set<String> = runsOpen[conversation].orEmpty()

    /** Show or hide the run opening at [first], nothing else. */
    fun setOpen(conversation: String, first: String, open: Boolean) {
        pre(conversation.isNotEmpty() && first.isNotEmpty()) { "a run in a conversation" }
        val opened = runsOpen[conversation].orEmpty()
        runsOpen[conversation] = if (open) opened + first else opened - first
        post(isOpen(conversation, first) == open) { "the run is as asked" }
    }

    /** The conversation key folds persist under: the space and its thread (or main). */
    fun conversation(space: String, thread: String?): String = "$space:${thread ?: "main"}"

    /** Whether a message may join a fold: an agent's shared message with no reactions and no
     *  replies, not replied to, not naming [mention], and carrying no access, ask, routing,
     *  run entry, run summary, alert or group reply. */
    fun foldable(message: ThreadMessage, mention: String?, repliedTo: Set<String>): Boolean =
        message.role == ThreadMessage.Role.SHARED &&
            message.agent != null &&
            message.reactions.isEmpty() &&
            (message.threadReplyCount ?: 0) == 0 &&
            message.id.lowercase() !in repliedTo &&
            (mention == null || message.personMentions.none { it.equals(mention, ignoreCase = true) }) &&
            message.access.isEmpty() &&
            message.askOwner.isEmpty() &&
            message.chiefRouting == null &&
            message.runEntry == null &&
            message.runSummary == null &&
            message.operationalAlert == null &&
            message.groupReply == null

    /** The timeline with every run of at least three foldable messages replaced by one
     *  [ChatItem.Fold], unless the run is open or holds a key in [keep]; such a run is drawn
     *  after a [ChatItem.FoldHide], its first message ungrouped. The newest message never
     *  joins a run. */
    fun apply(items: List<ChatItem>, conversation: String, mention: String?, keep: Set<String>): List<ChatItem> {
        pre(conversation.isNotEmpty()) { "a conversation" }
        val messages = items.filterIsInstance<ChatItem.Message>()
        // The newest message is kept out of every run, so it is always drawn.
        val last = messages.lastOrNull()?.key
        // These ids are lowercased to match foldable, which compares message.id.lowercase(), so
        // reply links match regardless of case.
        val repliedTo = messages.mapNotNull { it.message.replyTo?.lowercase() }.toSet()
        val out = ArrayList<ChatItem>(items.size)
        var i = 0
        while (i < items.size) {
            var j = i
            // A run stops at the first item that is not a foldable message, and the newest message
            // always stops it.
            while (j < items.size) {
                val it = items[j]
                if (it is ChatItem.Message && it.key != last && foldable(it.message, mention, repliedTo)) j++ else break
            }
            val band = items.subList(i, j).filterIsInstance<ChatItem.Message>()
            val folded = band.size >= 3 &&
                band.none { it.key in keep } &&
                !isOpen(conversation, band.first().message.id)
            if (folded) {
                out += ChatItem.Fold(band.map { it.message })
                i = j
            } else if (band.size >= 3) {
                // An open run still shows its hide control, carrying the first id and the run's
                // length, before its messages.
                out += ChatItem.FoldHide(band.first().message.id, band.size)
                out += ChatItem.Message(band.first().message, grouped = false, latestMine = band.first().latestMine)
                out.addAll(band.drop(1))
                i = j
            } else {
                // a grouped message right after a fold leads with its head again
                var item = items[i]
                if (out.lastOrNull() is ChatItem.Fold && item is ChatItem.Message && item.grouped) {
                    item = ChatItem.Message(item.message, grouped = false, latestMine = item.latestMine)
                }
                out += item
                // A band of one or two advances by a single item. The rescan from the next item
                // finds a shorter band, so short runs never fold.
                i++
            }
        }
        // Every input message reaches out exactly once: drawn on its own, inside a Fold, or after
        // a FoldHide.
        post(
            out.count { it is ChatItem.Message } +
                out.filterIsInstance<ChatItem.Fold>().sumOf { it.run.size } == messages.size,
        ) { "every message once, drawn or folded" }
        return out
    }
}
