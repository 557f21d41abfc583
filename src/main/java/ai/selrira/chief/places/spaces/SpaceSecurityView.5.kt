package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.chiefCard
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Card for a security draft that isn't applied yet, offering Create, Dismiss, or Apply under a
 * name.
 */
@Composable
fun SecurityDraftCard(
  space: SpacesModel,
  spaceId: String,
  draft: SecurityDraft,
  onOpen: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = Chief.colors
  val view = space.security
  val preview = draft.preview
  // The name belongs to the draft, not to the space: opening a different draft starts it empty.
  val draftName = rememberSaveable(draft.id) { mutableStateOf("") }
  Column(
    Modifier
      .fillMaxWidth()
      .chiefCard(colors = colors)
      .padding(Tokens.Space.s4),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
      SpaceScreenHeading(draft.title)
      ChiefText("Not applied yet", style = ChiefType.small, color = colors.textSecondary)
    }
    SecurityFactRows(draft.facts)
    // What applying would change in the settings that are on now.
    if (preview != null) {
      Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText("What changes from what's on now", style = ChiefType.label, color = colors.textMuted)
        // With no changes, this note stands in, since the list below draws nothing.
        if (preview.changes.isEmpty()) {
          ChiefText(
            "Your settings already say this, so nothing would change.",
            style = ChiefType.small,
            color = colors.textSecondary,
          )
        }
        preview.changes.forEach { DraftChange(it) }
      }
      // Only shown when a preview exists.
      if (preview.leftToAdmins) {
        ChiefText(
          "Who gets in stays with the space's admins, so this leaves that as it is.",
          style = ChiefType.small,
          color = colors.textSecondary,
        )
      }
    }
    // What the draft would allow, grouped by whether it needs a yes first.
    SecurityList("Then they can, without asking you", draft.panel.withoutAsking, SecurityTone.CAN)
    SecurityList("Then they can, once you say yes", draft.panel.onceYouSayYes, SecurityTone.ASKS)
    SecurityList("Then they can't", draft.panel.cant, SecurityTone.CANT)
    DraftCouldnt(draft)
    // A blocked draft says why here and offers no way to create it.
    preview?.blocked?.let { ChatNote(it, NoteTone.WARN) }
    if (preview?.blocked == null) {
      // Create is held off while the space is acting, so a second tap can't start another create.
      ChiefButton(
        onClick = remember(space, view, spaceId, draft, onOpen) {
          { space.onCreateDraft(spaceId, draft, onOpen) }
        },
        fill = true,
        enabled = !view.acting,
      ) { ChiefText("Create") }
    }
    // Dismiss is always shown, even for a blocked draft, and is not held off while an action runs.
    ChiefButton(onClick = onDismiss, kind = ButtonKind.SECONDARY, fill = true) { ChiefText("Dismiss") }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
      ChiefField(
        value = draftName.value,
        onValueChange = remember(draftName) { { draftName.value = it } },
        placeholder = "A name for it",
        modifier = Modifier.fillMaxWidth(),
        fill = true,
      )
      // Apply gets the name's state holder rather than its text, and stays off until the name has
      // non-blank text and no action is running.
      ChiefButton(
        onClick = remember(space, view, spaceId, draft, draftName) {
          { space.onApplyDraft(spaceId, draft, draftName) }
        },
        kind = ButtonKind.QUIET,
        block = true,
        enabled = draftName.value.isNotBlank() && !view.acting,
      ) { ChiefText("Apply") }
    }
    // Where a draft can come from, and that it changes nothing until it's applied.
    ChiefText(
      buildString {
        // A missing preview counts as zero opens, so the extra sentence appears only when the
        // preview reports at least one, e.g. opens = 2.
        if ((preview?.opens ?: 0) > 0) append("This opens more, so it takes you. ")
        append("An agent can ask Chief to write this, and gets this same draft to bring to you. It changes nothing until it's applied.")
      },
      style = ChiefType.small.at(13f),
      color = colors.textSecondary,
    )
  }
}
