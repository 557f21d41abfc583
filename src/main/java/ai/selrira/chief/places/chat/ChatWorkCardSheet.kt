/*
 * Offers every computer in the model except the one now running the work, and restarts the work on
 * the one the user picks. Choosing a computer first sets choosingComputer to false, then launches
 * thread.moveWork in the given scope with that machine's deviceId and title. Cancel only clears
 * the flag. The caller owns choosingComputer and the coroutine scope, so the move keeps running
 * after this sheet leaves composition as long as that scope lives.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A sheet to send this work to another of your computers. Computers are told apart from the current one
// by their title.
@Composable
internal fun ColumnScope.ComputerChooserSheet(
  palette: Palette,
  model: ChatModel,
  choosingComputer: MutableState<Boolean>,
  work: ConversationWork,
  scope: CoroutineScope,
  thread: ChatThread,
) {
  // Matching is by title, not deviceId, so every machine whose title equals the work's deviceLabel
  // is left out; with machines titled A, A and B and a deviceLabel of A, only B is offered.
  val elsewhere = model.machines.filterNot { it.title == work.deviceLabel }
  Column(
    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Space.s4),
    verticalArrangement = Arrangement.spacedBy(Space.s3),
    horizontalAlignment = Alignment.Start,
  ) {
    ChiefText("Run it elsewhere", ChiefType.body, palette.text)
    ChiefText(
      "Chief stops this work where it runs now and starts the same request again on the computer you choose. " +
        "Anything it already did stays done.",
      ChiefType.small,
      palette.textSecondary,
    )
    // With no other machine this note shows instead of any buttons, yet Cancel below still renders
    // so the sheet can be closed.
    if (elsewhere.isEmpty()) {
      ChiefText(
        "You have no other computer to run it on. Sign in to Chief Desktop on another computer first.",
        ChiefType.small,
        palette.text,
      )
    }
    for (machine in elsewhere) {
      ChiefButton(
        onClick = {
          choosingComputer.value = false
          scope.launch { thread.moveWork(work, machine.deviceId, machine.title) }
        },
        kind = ButtonKind.SECONDARY,
      ) { ButtonText("Run it on ${machine.title}") }
    }
    ChiefButton(
      onClick = { choosingComputer.value = false },
      kind = ButtonKind.QUIET,
    ) { ButtonText("Cancel") }
  }
}
