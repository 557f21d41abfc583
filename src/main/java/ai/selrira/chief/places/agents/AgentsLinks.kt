package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.places.chat.ChatModel

/**
 * The route callbacks the Agents tab cards hang off.
 *
 * [chat] carries the chat view-model and may be null; everything else
 * is always set.
 */
class AgentsLinks(
    val openConversation: (String?) -> Unit,
    val openSpace: (String) -> Unit,
    val openSession: (ChatRecipient) -> Unit,
    val openCap: (String) -> Unit,
    val openLink: (String) -> Unit,
    val openActivity: (String) -> Unit,
    val signInComputer: (String) -> Unit,
    val openComputers: () -> Unit,
    val chat: ChatModel?,
)
