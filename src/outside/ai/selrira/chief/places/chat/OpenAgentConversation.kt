/*
 * Builds a coroutine block that opens a conversation with the given agent, passing only its
 * agentId.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryAgent
import kotlinx.coroutines.CoroutineScope

fun openAgentConversationTask(chat: ChatModel, agent: DirectoryAgent): suspend CoroutineScope.() -> Unit = {
    chat.openAgentConversation(agent.agentId)
}
