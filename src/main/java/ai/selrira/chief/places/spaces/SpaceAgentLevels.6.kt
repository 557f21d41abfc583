package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceSessionFacts
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// ── Name it ──────────────────────────────────────────────

// Shows the agent's name with its session line and, depending on the state,
// a rename button or an editable name field.
@Composable
fun NameItRow(
  model: SpacesModel,
  spaceId: String,
  choice: SpaceAgentChoice,
  facts: SpaceSessionFacts,
  onRenamed: () -> Unit,
) {
  val c = Chief.colors
  val scope = rememberCoroutineScope()
  val contextId = facts.contextId
  // Keyed on contextId, so switching to another session context resets the editing flag and the
  // draft name.
  var editing by remember(contextId) { mutableStateOf(false) }
  var name by remember(contextId) { mutableStateOf("") }
  val save: () -> Unit = {
    val next = name.trim()
    val sessionContextId = facts.contextId
    if (sessionContextId != null) {
      scope.launch {
        model
          .renameSessionContext(
            spaceId = spaceId,
            contextId = sessionContextId,
            name = next,
          )
          ?.let {
            // Only a non-null result closes the editor and clears the draft. On a null result the
            // field stays open with the typed text, so the user can try again.
            editing = false
            name = ""
            onRenamed()
          }
      }
    }
  }
  Column(
    Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        ChiefText(choice.name, ChiefType.uiStrong.at(14.5f), color = c.text, maxLines = 2)
        ChiefText(SpaceLevelWords.sessionLine(choice, facts), ChiefType.small.at(13f), color = c.textMuted)
      }
      // The Rename button is hidden while the name field is showing.
      if (!editing) {
        ChiefButton({ editing = true }, ButtonKind.SECONDARY, true) {
          PenIcon(16.dp, tint = Chief.colors.text)
          ChiefText("Rename")
        }
      }
    }
    if (editing) {
      Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
        ChiefField(
          value = name,
          onValueChange = { name = it },
          label = "Builder",
          modifier = Modifier.weight(1f),
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(onDone = { save() }),
        )
        ChiefButton(save, ButtonKind.PRIMARY, true, enabled = name.isNotBlank()) { ChiefText("Name it") }
      }
    }
  }
}
