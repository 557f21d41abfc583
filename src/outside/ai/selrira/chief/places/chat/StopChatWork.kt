package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

// Stop one piece of work in the thread.
private suspend fun stopChatWork(thread: ChatThread, work: ConversationWork) {
    // Goes through the thread, not ChatModel; suspends until stopWork returns.
    thread.stopWork(work)
}
