package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.contract.pre

/**
 * Places: a thread root to focus, with the event count it is stamped at and whether it came
 * by key.
 */
data class ChatRootFocus(val root: String, val count: Long, val byKey: Boolean) {
    /**
     * This runs on every construction, copy() included, so no instance holds a mixed-case root or
     * a count below one.
     */
    init {
        // precondition: a lowercase UUID root and a positive count
        pre(ChatApi.isUuid(root) && root == root.lowercase() && count >= 1) { "an exact root and a closing" }
    }
}
