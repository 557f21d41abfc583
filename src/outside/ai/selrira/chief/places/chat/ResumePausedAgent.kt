/*
 * Resumes the given paused agent by delegating to the chat model.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryAgent

suspend fun resumePausedAgent(chat: ChatModel, pausedAgent: DirectoryAgent) {
  chat.resumeAgent(pausedAgent)
}
