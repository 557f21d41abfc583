package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage

/**
 * One reply, placed.
 *
 * @property message the reply itself.
 * @property quote what it replies to directly, or null when it answers the root itself or
 *   nothing in particular.
 */
data class ChatReplyRow(val message: ThreadMessage, val quote: String?)
