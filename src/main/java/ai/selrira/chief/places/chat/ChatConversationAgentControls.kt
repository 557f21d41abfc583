/*
 * Renders the trailing actions of a conversation header from the chat model and thread state. When
 * an agent row is given, it shows a pause or resume button that launches the model's suspend call
 * on the chat scope, and an Info button that opens the agent's link through the model's onLink
 * callback. The find toggle flips the thread's finding flag, which its label and icon tint then
 * read back. The thread controls, including the header menu, appear only when a thread is present.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryAgent
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.launch

/**
 * Header actions of a conversation: Pause/Resume and info buttons for the agent,
 * the find toggle and the header menu.
 */
@Composable
internal fun ChatConversationAgentControls(
  colors: Palette,
  thread: ChatThread?,
  chat: ChatModel,
  listening: ChatListeningModel?,
  agentRow: DirectoryAgent?,
  openPeople: () -> Unit,
  openSheet: (HeaderSheet) -> Unit,
) {
  val agent = agentRow
  if (agent != null)
     {
      // A paused agent gets the primary play button; a running one gets the secondary pause button
      // tinted with the text color.
      if (agent.paused)
         {
          // Both buttons are disabled while chat.wakingAgent is non-null, so no second pause or
          // resume can be launched then.
          ChiefButton(
            { chat.scope.launch { chat.resumeAgent(agent) } },
            ButtonKind.PRIMARY,
            true,
            enabled = chat.wakingAgent == null,
          ) {
            ChiefIconView(ChiefIcon.PLAY, Color.Unspecified)
          }
        }
       else {
          ChiefButton(
            { chat.scope.launch { chat.pauseAgent(agent) } },
            ButtonKind.SECONDARY,
            true,
            enabled = chat.wakingAgent == null,
          ) {
            ChiefIconView(ChiefIcon.PAUSE, colors.text)
          }
        }
      Box(modifier = Modifier.size(Tokens.Space.s1))
      ChiefButton(
        { chat.onLink?.invoke("chief://agents/" + agent.agentId) },
        ButtonKind.QUIET,
        true,
      ) {
        BasicText("Info")
      }
      Box(modifier = Modifier.size(Tokens.Space.s1))
    }
  // The find toggle is hidden while the user is typing.
  if (thread != null && !chatTyping(chat))
     {
      Box(
        modifier = Modifier
          .size(TOUCH)
          .clickable(role = Role.Button) {
            // The same flag picks the accessibility label below and the accent tint of the icon.
            thread.finding = thread.finding.not()
          }
          .semantics {
            contentDescription =
              if (thread.finding) "Close find in this conversation" else "Find in this conversation"
          },
        contentAlignment = Alignment.Center,
      ) {
        ChiefIconView(ChiefIcon.SEARCH, if (thread.finding) colors.accent else colors.text)
      }
    }
  // On a phone the attention strip is hidden, so its bell stands in the header.
  if (thread != null && chatCompact()) ChatAttentionBell(chatAttention(chat, thread, ai.selrira.chief.shell.LocalOpenPlace.current)) { thread.attentionOpen = true }
  if (thread != null) HeaderMenu(
    chat,
    thread,
    listening,
    openPeople,
    openSheet,
  )
}
