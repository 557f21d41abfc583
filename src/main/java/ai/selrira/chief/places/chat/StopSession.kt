/*
 * Forwards the message's id and the optional owner to the thread's stopSessionAsk.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage

internal suspend fun stopSession(thread: ChatThread, message: ThreadMessage, owner: String?) {
    thread.stopSessionAsk(message.id, owner)
}
