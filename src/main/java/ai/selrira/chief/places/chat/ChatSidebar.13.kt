package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArrangeSidebarSheet(chat: ChatModel, close: () -> Unit) {
  val colors = Chief.colors
  // Runs a sheet action on the chat model's scope.
  fun run(act: suspend () -> Unit) {
    // Launched on the model's scope rather than one tied to this composable.
    chat.scope.launch { act() }
  }
  ModalBottomSheet(
    close,
    rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor = colors.bg
  ) {
    // Scrolls because pins, groups and sections together can be taller than the sheet.
    Column(
      Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = Tokens.Space.s5)
        .padding(bottom = Tokens.Space.s6),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
      horizontalAlignment = Alignment.Start
    ) {
      ChiefText("Arrange sidebar", ChiefType.title, colors.text, Modifier.semantics { heading() })
      chat.notice?.let { error ->
        ChatNote(error, NoteTone.WARN, "Try again", { chat.notice = null; run { chat.reloadDirectory() } })
      }
      val directory = chat.directory
      // While the directory is null only a progress line shows, so there is no Done button and the
      // sheet can only be dismissed.
      if (directory == null) {
        ChatProgress("Reading your sidebar…", Modifier.padding(vertical = Tokens.Space.s3))
      } else {
        // Pins and groups come from the queue's shown layout, while section contents are read from
        // the directory.
        val shown = chat.layoutQueue.shown
        // Drop target at the end of the pins.
        SidebarDragRow(chat, null, DirectorySectionKey.Pinned, DirectoryBefore.End) {}
        if (shown.pinned.isEmpty()) {
          ChiefText(
            "Nothing pinned. Pin a conversation from its menu.",
            ChiefType.small,
            colors.textSecondary
          )
        }
        // Each pin row targets Before(item), so a drop on a row lands ahead of that pin.
        shown.pinned.forEachIndexed { index, pinnedItem ->
          SidebarDragRow(
            chat,
            pinnedItem,
            DirectorySectionKey.Pinned,
            DirectoryBefore.Before(pinnedItem)
          ) {
            PinnedArrangeLine(directory, pinnedItem, index, chat, shown)
          }
        }
        Eyebrow("Groups", Modifier.padding(top = Tokens.Space.s4))
        if (shown.groups.isEmpty()) ChiefText("No groups yet.", ChiefType.small, colors.textSecondary)
        // The group's index is passed so its buttons can act on that position.
        shown.groups.forEachIndexed { at, group ->
          // The group header with its actions, then its members.
          ArrangeLine(group.name, true) { ArrangeSidebarSheetButtons(at, chat, group, shown) }
          ArrangeSection(
            chat,
            directory,
            DirectorySectionKey.Group(group.groupId)
          ) {
            ArrangeSidebarSheetRemoveButton(chat, it)
          }
        }
        Eyebrow("Spaces", Modifier.padding(top = Tokens.Space.s4))
        ArrangeSection(chat, directory, DirectorySectionKey.Spaces)
        // People and agents get separate sections only when the model keeps them apart.
        if (chat.agentsApart) {
          Eyebrow("People")
          ArrangeSection(
            chat,
            directory,
            DirectorySectionKey.People
          )
          Eyebrow("Agents")
          ArrangeSection(
            chat,
            directory,
            DirectorySectionKey.Agents
          )
        } else {
          Eyebrow("People & agents")
          ArrangeSection(
            chat,
            directory,
            DirectorySectionKey.PeopleAndAgents
          )
        }
        Row(Modifier.padding(top = Tokens.Space.s4)) {
          ChiefButton(close, ButtonKind.PRIMARY, true) {
            ChiefText("Done", ChiefType.small, Chief.colors.text)
          }
        }
      }
    }
  }
}

/** Runs one of the Arrange sheet's actions on the chat's scope, past the sheet's own life. */
internal fun arrangeSidebarSheetRun(chat: ChatModel, act: suspend () -> Unit) {
    chat.scope.launch { act() }
}
