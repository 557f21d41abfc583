package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork

// Asks the thread to run the work again from the given turn.
private suspend fun retryChatWork(thread: ChatThread, work: ConversationWork, turn: Long) {
  // The work is named by its id alone; the turn is passed unchanged.
  thread.retryWork(work.id, turn)
}
