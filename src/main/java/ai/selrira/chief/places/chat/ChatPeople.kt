package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.spaces.GroupHead
import ai.selrira.chief.places.spaces.GroupLine
import ai.selrira.chief.places.spaces.MenuRow
import ai.selrira.chief.places.spaces.PanelBar
import ai.selrira.chief.places.spaces.PeopleTreeWords
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.StatusMeta
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * People & agents: the tree of who's in this thread, with the agents
 * each person brings. [openSettings] swaps to the settings body; [back]
 * returns to the chat.
 */
@Composable
fun ChatPanelScreen(chat: ChatModel, thread: ChatThread, openSettings: () -> Unit, back: () -> Unit) {
  val t = ChiefType
  val colors = Chief.colors
  val scope = rememberCoroutineScope()
  val openPlace = LocalOpenPlace.current
  BackHandler(onBack = back)
  // Opening a thread reads who's here.
  LaunchedEffect(thread.id) { thread.readParticipants() }

  // The other person's name, only in a shared chat.
  val other = thread.participants.sortedWith { a, b -> b.you.compareTo(a.you) }.firstOrNull { !it.you }
  // Null in a private chat even when another participant exists, so the subtitle then carries no
  // name.
  val otherName = other?.takeIf { thread.shared }?.name
  // Only agents with live work on the current page count as live; with no page loaded the set is
  // empty and every agent shows as quiet.
  val liveAgents = thread.page?.work.orEmpty().filter { it.live }.mapNotNull { it.agentId }.toSet()
  // Counted per person and only for live primary identities. Two people each bringing one live
  // primary agent gives 2, while a quiet agent adds nothing.
  val agentCount = thread.participants.sumOf { p -> p.agents.count { it.primaryIdentity && it.agentId in liveAgents } }

  // Whether the "Add an agent" sheet is open.
  var adding by remember(thread.id) { mutableStateOf(false) }

  Column(Modifier.fillMaxWidth()) {
    PanelBar(
      title = "People & agents",
      backLabel = "Back to the chat",
      onBack = back,
      end = {
        // A shared chat adds an agent here; otherwise the Agents place opens.
        ChiefButton(
          { if (thread.shared) adding = true else openPlace(Place.AGENTS) },
          ButtonKind.SECONDARY,
          true,
          enabled = !thread.changingAgent,
        ) { ChiefText("Add an agent", t.ui, colors.text) }
      },
    )
    // A weight without fill lets the body shrink to its content while keeping the listening undo
    // below it on screen.
    Column(
      Modifier
        .fillMaxWidth()
        .weight(1f, fill = false)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = Tokens.Space.s4)
        .padding(bottom = Tokens.Space.s6),
    ) {
      Column(Modifier.padding(vertical = Tokens.Space.s3), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        ChiefText(chat.title(thread.id), t.subheading, colors.text, maxLines = 2)
        ChiefText(
          ChatPeopleWords.who(otherName, agentCount),
          t.small, colors.textMuted, maxLines = 1,
        )
      }
      // Retrying reruns the same read; once an error is set, it also hides the progress line
      // below.
      thread.participantsError?.let {
        ChatNote(it, tone = NoteTone.WARN, action = "Try again", onAction = { scope.launch { thread.readParticipants() } })
      }
      GroupLine()
      GroupHead("People & agents", null, null)
      if (thread.participants.isEmpty() && thread.participantsError == null) {
        ChatProgress("Reading who's here…")
      }
      // You first, then everyone else.
      val rows = thread.participants.sortedWith { a, b -> b.you.compareTo(a.you) }
      // Mentioning someone returns to the chat, where the composer now holds the mention.
      rows.forEach { person -> PersonTree(thread, person, liveAgents, onMentioned = back) }
      GroupLine()
      // Foot of the panel: two small secondary links.
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        verticalAlignment = Alignment.Top,
      ) {
        // Only when there are earlier messages to load.
        if (thread.page?.before != null) {
          FootLinkText("Earlier messages") {
            // Loads into the chat, then returns to it.
            chat.scope.launch { thread.loadEarlier() }
            // This runs at once and does not wait for the earlier messages to finish loading.
            back()
          }
        }
        FootLinkText("Settings", onClick = openSettings)
      }
    }
    // Listening-mode undo, beneath the scrolling body.
    ChatListeningUndo(LocalChatListening.current)
  }

  // The sheet sits outside the panel's column, so it overlays the panel rather than scrolling with
  // it.
  if (adding) {
    val title = chat.title(thread.id)
    ChiefSheet("Add an agent", subtitle = title, onDismiss = { adding = false }) {
      // Only primary identities can be brought. The column below still composes when the list is
      // empty.
      val candidates = thread.bring.filter { it.primaryIdentity }
      if (candidates.isEmpty()) {
        ChiefText(
          "Every agent of yours is already here.",
          t.small, colors.textMuted,
          modifier = Modifier.padding(horizontal = Tokens.Space.s5),
        )
      }
      Column(Modifier.padding(horizontal = Tokens.Space.s5)) {
        candidates.forEach { bringable ->
          MenuRow(bringable.line, "") {
            // The sheet closes before the change starts, so a second tap cannot launch another
            // change.
            adding = false
            scope.launch { thread.changeAgent(bringable.agent, replacing = true) }
          }
        }
      }
    }
  }
}

/**
 * The settings body of the panel: listening mode, history,
 * notifications, access and the privacy note. [history] opens
 * History & working memory.
 */
@Composable
fun ChatPanelSettings(chat: ChatModel, thread: ChatThread, count: Int, history: () -> Unit, back: () -> Unit) {
  val t = ChiefType
  val colors = Chief.colors
  val listening = LocalChatListening.current
  val openAccess = LocalOpenAccess.current
  // Keyed on the thread, so switching threads closes a mode sheet left open.
  var modeSheet by remember(thread.id) { mutableStateOf(false) }
  BackHandler(onBack = back)
  val other = thread.participants.firstOrNull { !it.you }
  // In a shared chat: the other person's name, else the chat's title.
  val faceName = other?.takeIf { thread.shared }?.name ?: if (thread.shared) chat.title(thread.id) else null
  // Null unless the sidebar lists this conversation (a listed conversation offers notifications),
  // which hides the Notifications row.
  val cid = chat.row(thread.id)?.let { thread.id }
  Column(Modifier.fillMaxWidth()) {
    PanelBar(title = "Settings", onBack = back, backLabel = "Back to People and agents")
    Column(
      Modifier
        .fillMaxWidth()
        .weight(1f, fill = false)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = Tokens.Space.s4)
        .padding(top = Tokens.Space.s2, bottom = Tokens.Space.s6),
    ) {
      // Both this row and the mode sheet appear only when listening mode is provided.
      listening?.let { l -> MenuRow("Your Chief here", l.modeWords) { modeSheet = true } }
      MenuRow("History & working memory", ChatPeopleWords.condensed(count), onClick = history)
      // Notifications only where the sidebar row offers them.
      if (cid != null)
        MenuRow("Notifications", "") { chat.sidebarSheet = ChatModel.SidebarSheet.Notifications(cid) }
      MenuRow("Access", "") { openAccess(null) }
      ChiefText(
        ChatPeopleWords.privacy(faceName),
        t.small, colors.textMuted,
        modifier = Modifier.padding(top = Tokens.Space.s4),
      )
    }
    // Listening-mode undo, beneath the scrolling body.
    ChatListeningUndo(listening)
  }

  // If listening becomes null while the flag is set, nothing shows until the flag is cleared.
  if (modeSheet) listening?.let { ChatListeningModeSheet(it) { modeSheet = false } }
}

/**
 * One person's row, then their agents beneath it: live ones as rows
 * marked working, quiet ones folded into one muted line. In a shared
 * chat, tapping another person or an agent that accepts messages
 * mentions them.
 */
@Composable
private fun PersonTree(
  thread: ChatThread,
  person: ChatParticipant,
  liveAgents: Set<String>,
  onMentioned: () -> Unit,
) {
  val t = ChiefType
  val colors = Chief.colors
  val listening = LocalChatListening.current
  val primary = person.agents.filter { it.primaryIdentity }
  val live = primary.filter { it.agentId in liveAgents }
  val dormant = primary.filterNot { it.agentId in liveAgents }
  // Counts every primary identity, live or quiet, so it always equals live plus dormant.
  val identity = primary.size

  // Every mention leaves the panel, because onMentioned goes back to the chat.
  val mentionRow: (ChatMentionChoice) -> Unit = { choice ->
    thread.composer.mention(choice)
    onMentioned()
  }

  // The person row: "You" for yourself, else the name.
  Row(
    Modifier
      .fillMaxWidth()
      .heightIn(min = Tokens.Size.target)
      .then(
        if (thread.shared && !person.you) Modifier.clickable(role = Role.Button, onClickLabel = "Mention") { mentionRow(ChatPeopleWords.choice(person)) }
        else Modifier
      ),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    PersonAvatar(person.name, person.picture, isYou = person.you, size = Tokens.Size.avatarSmall)
    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
      ChiefText(if (person.you) "You" else person.name, t.ui, colors.text, maxLines = 1)
      ChiefText(
        PeopleTreeWords.agents(identity),
        t.small, colors.textMuted,
        modifier = Modifier.padding(start = 6.dp), maxLines = 1,
      )
    }
    // Your own row carries the listening-mode control.
    if (person.you && listening != null) ChatListeningRosterMode(listening, null, true)
  }
  // Live agents: tapping the row mentions the agent.
  live.forEach { p ->
    val name = ChatPeopleWords.treeName(p, person)
    Row(
      Modifier
        .fillMaxWidth()
        .heightIn(min = Tokens.Size.target)
        .padding(start = UNDER_FACE)
        .then(
          if (thread.shared && p.acceptsMessages)
            Modifier.clickable(role = Role.Button, onClickLabel = "Mention") {
              mentionRow(ChatPeopleWords.choice(p, person))
            }
          else Modifier
        )
        .semantics(mergeDescendants = true) { contentDescription = "$name, ${ChiefStatus.WORKING.words}" },
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      ChiefText(name, t.ui, colors.text, modifier = Modifier.weight(1f), maxLines = 1)
      // Live agents are shown as working.
      StatusMeta(ChiefStatus.WORKING, ChiefStatus.WORKING.words)
    }
  }
  // Quiet agents fold into one muted line.
  if (dormant.isNotEmpty()) {
    val quiet = dormant.map { ChatPeopleWords.treeName(it, person) }
    ChiefText(
      "${dormant.size} quiet · ${quiet.distinct().joinToString(", ")}",
      t.small, colors.textSecondary,
      modifier = Modifier.padding(start = UNDER_FACE).heightIn(min = 32.dp).padding(bottom = 6.dp),
      maxLines = 1,
    )
  }
}

/** Indent of an agent row under the person's avatar. */
private val UNDER_FACE = 32.dp

/** A small text link with a full-size touch target, for the panel's foot. */
@Composable
private fun FootLinkText(text: String, onClick: () -> Unit) {
  // A link needs visible words; empty text fails the precondition.
  pre(text.isNotEmpty()) { "a link's words" }
  // The top padding is applied inside the minimum height, so the text sits 12dp down within the
  // full touch target.
  ChiefText(
    text, ChiefType.small, Chief.colors.textSecondary,
    modifier = Modifier
      .heightIn(min = Tokens.Size.target)
      .clickable(role = Role.Button, onClick = onClick)
      .padding(top = 12.dp),
  )
}
