package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatSearchHit

// Breaks ties of the previous ordering by message id.
class ChatSavedHistorySearchThenBy(val previous: Comparator<ChatSearchHit>) : Comparator<ChatSearchHit> {
    override fun compare(first: ChatSearchHit, second: ChatSearchHit): Int {
        val result = previous.compare(first, second)
        // Equal at values fall back to ascending message id, so ties keep a fixed order.
        return if (result == 0) compareValues(first.messageId, second.messageId) else result
    }
}
