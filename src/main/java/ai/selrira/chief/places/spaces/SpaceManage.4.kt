package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDraft
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Ready choices for lasts, in seconds; 0 means until revoked. */
private val lasting = listOf(
  "Until you revoke it" to 0,
  "7 days" to 7 * 24 * 3600,
  "24 hours" to 24 * 3600,
  "1 hour" to 3600,
)

/** Labels a drafted space change, picks how long it lasts, and proposes or approves it. */
@Composable
fun SpaceDraftForm(model: SpacesModel, name: String, draft: SpaceDraft, admin: Boolean) {
  val m = Chief.colors
  // Keyed on draft.id so the label, duration and menu state start fresh whenever a different draft
  // is shown instead of carrying over.
  var label by remember(draft.id) { mutableStateOf("") }
  // Starts at 0, matching "Until you revoke it"; on submit 0 becomes a null lastsSeconds, while
  // "24 hours" goes out as 86400.
  var lasts by remember(draft.id) { mutableIntStateOf(0) }
  var choosing by remember(draft.id) { mutableStateOf(false) }
  Column(
    modifier = Modifier.fillMaxWidth()
      .background(m.subtle, RoundedCornerShape(Tokens.Radius.md)).padding(Tokens.Space.s3),
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
  ) {
    // An approved draft reads as " · version 3", any other status as " · draft 3".
    SpaceTwoTone(
      draft.title,
      " · " + (if (draft.status == "approved") "version" else "draft") + " ${draft.version}",
      ChiefType.uiStrong.at(14.5f),
    )
    // A blank or whitespace-only label is sent as null.
    ChiefField(
      value = label,
      onValueChange = { label = it },
      placeholder = "Label, such as For customers",
      modifier = Modifier.fillMaxWidth(),
      textStyle = ChiefType.body.at(14.5f),
    )
    // How long the change lasts, picked from a dropdown.
    Box {
      Row(
        modifier = Modifier.heightIn(min = Tokens.Size.target)
          .clickable(role = Role.Button) { choosing = true },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        ChiefText("Lasts", ChiefType.ui.at(14f), m.textSecondary)
        // lasts is only ever 0 or a value taken from lasting, so first always finds a match; any
        // other value would throw NoSuchElementException.
        ChiefText(lasting.first { it.second == lasts }.first, ChiefType.ui.at(14f), m.text)
      }
      // Sharing the Box with the Row anchors the menu to the picker.
      DropdownMenu(
        expanded = choosing,
        onDismissRequest = { choosing = false },
        modifier = Modifier.background(m.surface),
      ) {
        lasting.forEach { (n, s) ->
          DropdownMenuItem(
            text = { ChiefText(n, ChiefType.ui.at(14f), m.text) },
            onClick = { choosing = false; lasts = s },
          )
        }
      }
    }
    ChiefText(
      "No longer than the caps it calls.",
      ChiefType.small.at(12.5f), m.textMuted,
    )
    // One button; the verb depends on whether you are an admin.
    ChiefButton(
      onClick = {
        model.enqueueSpaceChange(
          SpaceChange(
            space = name, changeCode = draft.changeCode, label = label.takeIf { it.isNotBlank() },
            lastsSeconds = lasts.takeIf { it > 0 },
          ),
        )
      },
      primary = true,
      enabled = !model.acting,
    ) {
      ChiefIconView(
        ChiefIcon.CHECK, LocalContentColor.current,
        Tokens.Size.iconSmall,
      )
      // The admin flag only changes this text; both roles enqueue the same SpaceChange, and the
      // button stays disabled while model.acting is true.
      ButtonText(if (admin) "Approve and make it" else "Propose it")
    }
  }
}
