package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.MessageAskOwner
import ai.selrira.chief.client.places.ThreadMessage

/** Passes the [MessageAskOwner] of [message] on to its [thread]. */
internal suspend fun askOwnerAction(
    thread: ChatThread,
    message: ThreadMessage,
    ask: MessageAskOwner,
) = thread.askOwner(message.id, ask)
