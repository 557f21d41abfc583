/*
 * Comparator for ChatSearchHit keyed on at.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatSearchHit

// Orders search hits newest first.
class ChatSavedHistorySearchDescending : Comparator<ChatSearchHit> {
    /**
     * Swapping the arguments reverses the natural order.
     */
    override fun compare(first: ChatSearchHit, second: ChatSearchHit): Int =
        compareValues(second.at, first.at)
}
