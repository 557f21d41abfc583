package ai.selrira.chief.places.chat

import ai.selrira.chief.diagnostics.HeroPerf
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.firstsession.FirstTeamCard
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

// Top of a chat thread: the earlier-messages control, private notice, work card,
// load and failure states, and the first-session area.
@Composable
fun ThreadTop(model: ChatModel, thread: ChatThread, named: Boolean) {
  val C = Chief.colors
  val scope = model.scope
  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.S4),
    horizontalAlignment = Alignment.Start,
  ) {
    if (thread.page?.before != null) {
      if (thread.earlierReadError != null) {
        ChiefText("Earlier messages couldn\u2019t load. Retry below.", ChiefType.small, color = C.textSecondary)
      }
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        ChiefButton(
          onClick = {
            scope.launch { thread.loadEarlier() }
          },
          ButtonKind.QUIET,
          true,
          enabled = !thread.loadingEarlier,
        ) { ButtonText(if (thread.loadingEarlier) "Loading…" else if (thread.earlierReadError != null) "Retry earlier messages" else "Load earlier") }
      }
    }
    // The private notice shows only at the very start of history (no earlier cursor), in a
    // non-shared thread with no agent row.
    if (!thread.shared && thread.page != null && thread.page?.before == null && model.agentRowFor(thread.id) == null) {
      ChatPrivateNotice()
    }
    thread.privateWork?.let { ChatWorkCard(it, model, thread, pinned = true) }
    // Transient history errors are never shown here, only lasting ones.
    if (thread.page != null && !thread.historyReadTransient && thread.historyReadError != null) {
      ChatNote(
        "This conversation couldn't refresh. ${thread.historyReadError}",
        tone = NoteTone.WARN,
        action = "Try again",
        onAction = {
          thread.refreshedThread = null
        },
      )
    }
    val state = thread.loadState
    when {
      // Branch order matters because the first match wins. The placeholder shows only while
      // nothing at all is available: no page and no pushed content.
      state is ChatThread.LoadState.Loading && thread.page == null && thread.pushed == null ->
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
          ChatPatient("placeholder-thread") { ChatProgress("Opening the conversation…") }
        }
      // A failure shows only when no page exists. Once a page is loaded, a failed load falls
      // through to the branches below.
      state is ChatThread.LoadState.Failed && thread.page == null ->
        LaunchedEffect(Unit) { HeroPerf.mark("placeholder-thread-failed") }.let {
          ChatNote(
            "This conversation can't load right now. ${state.message}",
            tone = NoteTone.WARN,
            action = "Try again",
            onAction = {
              thread.loadState = ChatThread.LoadState.Loading
              thread.loadWatchdogFired = false
            },
          )
        }
      named && thread.page != null -> {
        val dm = model.firstSession.session?.invite
        val team = model.firstSession.session?.team
        val firstDm = !thread.shared && thread.id == model.defaultId
        // The team card needs both the invite and the team, and is hidden at the "task" step.
        val dmTeamCardShowing = firstDm && model.firstSession.session?.card?.step != "task" && dm != null && team != null
        if (dmTeamCardShowing) {
          Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(Modifier.widthIn(max = Tokens.Width.conversation), contentAlignment = Alignment.TopStart) {
              FirstTeamCard(model.firstSession, dm, team, open = model::follow)
            }
          }
        } else if (model.firstSessionCard(thread) == null) {
          EmptyState(
            icon = ChiefIcon.CHAT,
            title = "Say anything",
            message = if (thread.shared) "Write to them here. Your Chief joins in when you ask it to." else "Ask Chief, or tell one of your agents what to do. What needs you shows up here as a card.",
          )
        }
      }
    }
  }
}
