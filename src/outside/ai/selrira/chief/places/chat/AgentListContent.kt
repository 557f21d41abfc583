/*
 * Renders one tappable row per agent summary as the body of a column-scoped composable. A tap
 * first closes the surrounding surface and then opens that agent's conversation through the chat
 * model.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.places.agents.AgentSquare
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Agent rows: square avatar, handle, purpose (or "Your agent"), trailing "Open ›"; a tap opens the agent thread. */
private class AgentListContent(
    private val agents: List<AgentSummary>,
    private val close: () -> Unit,
    private val chat: ChatModel,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Rows follow list order, and an empty list draws nothing. An empty purpose string is
        // treated like a missing one. Each click lambda is remembered per agent, close and chat.
        agents.forEach { agent ->
            NewPersonRow(
                name = agent.handle,
                detail = agent.purpose?.takeIf { it.isNotEmpty() } ?: "Your agent",
                trailing = "Open ›",
                leading = {
                    AgentSquare(
                        kind = AgentKind.STANDING,
                        handle = agent.handle,
                        size = 30.dp,
                    )
                },
                onClick = remember(agent, close, chat) {
                    {
                        close()
                        // The launch uses the chat model's scope rather than a composition-bound
                        // one, so opening the conversation can continue after close() removes this
                        // row from composition.
                        chat.scope.launch { chat.openAgentConversation(agent.reference) }
                    }
                },
            )
        }
    }
}
