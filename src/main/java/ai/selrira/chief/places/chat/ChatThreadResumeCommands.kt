/*
 * Fetches the head outgoing item's command record through the account's conversation sync and,
 * once accepted, queues the first item that is neither sent nor settled unsent.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError

internal suspend fun ChatThread.resumeCommand(owner: ChatModel, head: ChatOutgoing) {
    try {
        // Returns silently when there is no original account or no sync.
        val command = originalAccount?.let {
            val sync = owner.api?.conversationSync(it) ?: return
            sync.command(head.historyScope?.copy ?: id, head.key)
        } ?: return
        if (!connected(owner)) return
        if (!accept(head.key, command)) return
        val next = outgoing.firstOrNull {
            it.state !is ChatOutgoing.State.Sent && !it.settledUnsent
        }
        next?.let { enqueue(it.key) }
    } catch (e: ChiefError) {
        // A closed command settles the head as unsent and resumes with the next one.
        if (connected(owner)) {
            if (e.message == "send_command_closed" &&
                settleUnsent(head.key, "Sending stopped. Your original is saved here.")
            ) resumeCommands()
            else {
                // Any other error, or a settle that returns false, lands here.
                notice = "Original send reconciliation is pending. ${e.message}"
            }
        }
    }
}
