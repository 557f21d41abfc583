package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.CustomAccessibilityAction
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.CustomAccessibilityAction as SemanticsAction
import kotlinx.coroutines.launch

/** The custom accessibility actions for a discussion: rename and archive. */
fun discussionActions(
  chat: ChatModel,
  space: String,
  discussion: String,
  title: String,
  rename: () -> Unit,
): List<SemanticsAction> {
  // The "main" discussion gets no actions, and the title is needed for the archived notice.
  pre(discussion != "main" && title.isNotEmpty()) { "a discussion, named" }
  return listOf(
    CustomAccessibilityAction("Rename discussion\u2026") {
      rename()
      true
    },
    CustomAccessibilityAction("Archive discussion") {
      chat.scope.launch { archiveDiscussion(chat, space, discussion, title) }
      // Returns true at once, so the action counts as handled before the archive finishes on the
      // chat's scope.
      true
    },
  )
}

/** Rename one discussion. */
@Composable
fun RenameDiscussionDialog(
  chat: ChatModel,
  space: String,
  discussion: String,
  title: String,
  close: () -> Unit,
) {
  pre(discussion != "main" && title.isNotEmpty()) { "a discussion, named" }
  val colors = Chief.colors
  // Starts from the current title and resets when another discussion is shown.
  val nameState = remember(discussion) { mutableStateOf(title) }
  var name by nameState
  AlertDialog(
    onDismissRequest = close,
    containerColor = colors.surface,
    confirmButton = {
      // Closes at once; the rename itself runs on the chat's scope.
      TextButton(
        onClick = {
          val next = name
          close()
          chat.scope.launch { renameDiscussion(chat, space, discussion, next) }
        },
        enabled = name.isNotBlank(),
      ) {
        RenameButtonLabel(colors)
      }
    },
    dismissButton = {
      RenameDiscussionCancelButton(close, colors)
    },
    title = {
      ChiefText("Rename the discussion", ChiefType.subheading, colors.text)
    },
    text = { RenameDiscussionFields(chat, space, colors, nameState) },
  )
}

/**
 * Archive the discussion with no confirm step; the undo notice puts it back.
 */
suspend fun archiveDiscussion(model: ChatModel, space: String, discussion: String, title: String) {
  pre(discussion != "main" && title.isNotEmpty()) { "a discussion, named" }
  if (!model.spaces.archive(space, discussion, archived = true)) {
    movedSpacesNotice(model)
    return
  }
  // A successful archive drops any pending spaces notice instead of showing it.
  model.spaces.notice = null
  model.refresh()
  model.undoNotice =
    ChatModel.UndoNotice(ChatSidebarWords.discussionArchived(title)) {
      // Undo reverses the archive, and the chat refreshes even when that fails, after the failure
      // notice has been moved.
      if (model.spaces.archive(space, discussion, archived = false)) model.spaces.notice = null
      else movedSpacesNotice(model)
      model.refresh()
    }
}

/** Rename the discussion, then refresh the chat only when the rename went through. */
suspend fun renameDiscussion(model: ChatModel, space: String, discussion: String, title: String) {
  // The title is not checked for blanks here; the dialog enables confirm only for a non-blank
  // name.
  pre(discussion != "main") { "a discussion" }
  val renamed = model.spaces.rename(space, discussion, title)
  // Runs whether or not the rename went through, so any notice the rename left on the spaces model
  // reaches the chat before the early return.
  movedSpacesNotice(model)
  if (!renamed) return
  model.refresh()
}

/** Move SpacesModel's pending notice into the notice owned by this chat surface. */
fun movedSpacesNotice(model: ChatModel) {
  // The chat's notice is replaced only when the spaces model holds one, and the spaces notice is
  // cleared either way.
  model.spaces.notice?.let { model.notice = it }
  model.spaces.notice = null
}
