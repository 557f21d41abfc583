/*
 * Holds a conversation history head as stored, together with its wire and lease, so that a fresh
 * head can be checked against it.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationHistoryHead

data class StoredHead(
    val target: Long,
    val lease: String,
    private val wire: String,
    val current: Boolean,
    private val activity: String,
    private val unread: Boolean
) {
    /**
     * Private fields count too, so a change in wire, activity or unread alone makes this false.
     */
    fun same(
        head: ConversationHistoryHead,
        wire: String,
        lease: String
    ): Boolean = this.wire == wire &&
            target == head.target &&
            this.current == head.current &&
            activity == head.activity &&
            unread == head.unread &&
            this.lease == lease
}
