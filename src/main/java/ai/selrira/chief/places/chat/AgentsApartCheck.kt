/*
 * Shows a check mark as button text only while chat.agentsApart is true.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.runtime.Composable

@Composable
private fun AgentsApartCheck(chat: ChatModel) {
    if (chat.agentsApart) ButtonText("✓")
}
