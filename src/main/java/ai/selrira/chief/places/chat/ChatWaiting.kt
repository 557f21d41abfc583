package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.ConversationWork

/** What one place holds for a person — either an Allow to confirm, or the work done at it. */
data class ChatWaiting(
    val row: String,
    val title: String,
    val card: Card? = null,
    val target: String = row,
    /** The workspace the work came from, when there is one. */
    val from: String? = null,
    /** What a tap opens; null when there is nowhere to go. */
    val opens: String? = null,
    val work: ConversationWork? = null,
    val detail: String? = null,
)
