/*
 * Sends a reaction for one message, then either catches up the thread or sets a failure notice,
 * each only while still connected to the owner.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ThreadMessage

internal suspend fun ChatThread.reactTo(
    api: ChiefApi,
    message: ThreadMessage,
    selected: Boolean,
    emoji: String?,
    me: String,
    account: String,
    owner: ChatModel,
) {
    try {
        api.chat.react(
            id,
            message.id,
            if (selected) null else emoji,
            me,
            account
        )
        if (connected(owner)) catchUp()
    } catch (e: ChiefError) {
        if (connected(owner)) notice = "Reaction couldn't be saved. ${e.message}".trim()
    } finally {
        // Clears the in-flight mark on success or error alike.
        reacting.remove(message.id)
    }
}
