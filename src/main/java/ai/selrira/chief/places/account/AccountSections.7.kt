/*
 * Reusable building blocks for the account screen. AreaNotice reads the shared AccountModel's
 * notice and noticeArea and draws the note only for the matching area; its button hands dismissal
 * back to the model. SaveField pairs a text field with a save button, and both save paths check
 * the same condition. Section stacks an eyebrow title over a padded card that holds the caller's
 * content.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.places.caps.CapsNote
import ai.selrira.chief.places.caps.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** The transient note for one area, with a quiet button to act on it. */
@Composable
fun AreaNotice(model: AccountModel, area: AccountArea) {
  // The note shows only when a notice exists and its noticeArea equals this area. A null notice,
  // or one meant for a different area, emits nothing.
  model.notice
    ?.takeIf { model.noticeArea == area }
    ?.let { note ->
      Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        horizontalAlignment = Alignment.Start,
      ) {
        CapsNote(NoteTone.INFO, note)
        // remember(model) keeps the same click lambda across recompositions and builds a new one
        // only when a different model instance is passed.
        return@Column ChiefButton(
          onClick = remember(model) { { model.onDismissNotice() } },
          kind = ButtonKind.QUIET,
          true,
        ) { ChiefText(text = "Got it", style = ChiefType.ui.at(14.5f), color = Chief.colors.text) }
      }
    }
}

/** A two-line row: what was observed, with a caption beneath it. */
@Composable
fun LearningRow(observed: String, kept: String) {
  // The observed text sits above the kept caption, 2.dp apart.
  Column(
    verticalArrangement = Arrangement.spacedBy(2.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    ChiefText(text = observed, style = ChiefType.ui.at(14.5f), color = Chief.colors.text)
    Caption(kept)
  }
}

/**
 * A single-line field with a button beside it. The button is enabled only while the value is not
 * blank and nothing is in flight; the keyboard's Done action is wired to the same save.
 */
@Composable
fun SaveField(
  label: String,
  value: String,
  onValueChange: (String) -> Unit,
  busy: Boolean,
  keyboardType: KeyboardType = KeyboardType.Text,
  action: String = "Save",
  onSave: () -> Unit,
) {
  Row(
    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The keyboard's Done action is not disabled along with the button, so it repeats the button's
    // check. For example, a value of "  " is blank, so pressing Done does nothing, and a press
    // while busy is also ignored.
    ChiefField(
      value,
      onValueChange,
      label,
      Modifier.weight(1f),
      keyboardOptions = KeyboardOptions(
        autoCorrectEnabled = false,
        keyboardType = keyboardType,
        imeAction = ImeAction.Done,
      ),
      keyboardActions = KeyboardActions({ if (value.isNotBlank() && !busy) onSave() }),
    )
    // The enabled state is recomputed on each recomposition from the current value and busy.
    ChiefButton(
      onSave,
      ButtonKind.SECONDARY,
      true,
      enabled = value.isNotBlank() && !busy,
    ) { ChiefText(text = action, style = ChiefType.ui.at(14.5f), color = Chief.colors.text) }
  }
}

/**
 * A named section: an eyebrow label over one card surface.
 *
 * A title with no letters is a caller programming error, so [pre] fails loudly on it.
 */
@Composable
fun Section(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
  // An empty title fails here, before the eyebrow or card is drawn.
  pre(title.isNotEmpty()) { "a titled section carries its name" }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2)) {
    Eyebrow(title)
    // The inner column fills the width, draws the card surface, and is padded by S4 inside it.
    // Children are spaced S3 apart, and the outer column puts S2 between the title and the card.
    Column(
      Modifier
        .fillMaxWidth()
        .chiefCard(Chief.colors)
        .padding(Tokens.Space.S4),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
      content = content,
    )
  }
}
