/*
 * Renders the settings panel for one connection in Compose: a question box, its name, the on
 * switch, memory scopes, notes and the members who may make caps from it. Each section reads its
 * state from KeyDetailModel, KeyRow or KeyRecord, and its buttons launch suspend calls such as
 * askKeyDetail, renameKey, saveKeyNotes, saveMakers or model.setEnabled on the caller's
 * CoroutineScope. Drafts the user edits, such as the name, the notes text and the picked sets,
 * live in remember blocks keyed on the saved value, so a new saved value replaces the draft.
 * KeySettingsSection works out once whether editing is allowed and passes that flag down to every
 * control.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyDetail
import ai.selrira.chief.client.places.KeyRecord
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Asks the connection a question, or, with an empty question, has it describe itself.
 */
@Composable
internal fun KeyAskSection(detail: KeyDetailModel, scope: CoroutineScope) {
  val colors = Chief.colors
  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    horizontalAlignment = Alignment.Start,
  ) {
    ManageSectionLabel("Ask this connection")
    Column(
      Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
      horizontalAlignment = Alignment.Start,
    ) {
      KeyField(
        label = "Your question",
        value = detail.question,
        onChange = { detail.question = it },
        placeholder = "How do I find mail from one sender?",
      )
      // Reading the answer into a local val lets the when below smart-cast it to each KeySection
      // case.
      val ask = detail.answer
      // The button is disabled only while an ask is loading, so an answered or failed ask can be
      // sent again; a question of only whitespace counts as blank and shows "Describe it".
      ChiefButton(
        { scope.launch { askKeyDetail(detail) } },
        ButtonKind.SECONDARY,
        true,
        enabled = ask != KeySection.Loading,
      ) {
        ButtonText(if (detail.question.isBlank()) "Describe it" else "Ask")
      }
      ChiefText(
        "Leave it empty and the connection describes itself: its account, what it can do, " +
          "its notes and what its calls showed.",
        type = ChiefType.small,
        color = colors.textMuted,
      )

      // A null answer means nothing has been asked yet, and nothing is drawn under the button.
      when (ask) {
        is KeySection.Loaded ->
          Column(
            Modifier.fillMaxWidth()
              .background(colors.subtle, RoundedCornerShape(Tokens.Radius.md))
              .padding(Tokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start,
          ) {
            // Wrapping the answer in SelectionContainer lets the user select and copy its text.
            SelectionContainer {
              ChiefText(ask.loaded.answer, type = ChiefType.body, color = colors.text)
            }
            // Only the answeredBy value "describe" gets the self-description caption; any other
            // value gets the answer caption.
            ChiefText(
              if (ask.loaded.answeredBy == "describe") {
                "What Chief knows of this connection."
              } else {
                "Chief's answer, from what it knows of this connection."
              },
              type = ChiefType.small,
              color = colors.textMuted,
            )
          }

        is KeySection.Failed -> KeyNoteView(KeyNotice.failure(ask.error), null, null)
        KeySection.Loading -> KeyWorkingView("Asking the connection\u2026")
        null -> Unit
      }
    }
  }
}

/**
 * What turning on Google memory reads, with a link to the privacy page.
 */
@Composable
internal fun GoogleDisclosure(
  page: String,
  text: String = "When you turn this on, Chief reads this account's mail, calendar or " +
    "documents, whichever you choose, in the background and keeps them in your memory. " +
    "It sends their text to AI providers' models to make it searchable, the text of " +
    "email threads to judge whether someone is waiting on you and which of your projects " +
    "a thread belongs to, and, if your learning is on, the text of mail with people you " +
    "work with or about your projects, to learn from it for you. Chief never uses Google " +
    "data to train AI models.",
) {
  // The handler is read during composition so the click lambda, which runs outside composition,
  // can still open the page.
  val uri = LocalUriHandler.current
  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    horizontalAlignment = Alignment.Start,
  ) {
    ChiefText(
      text,
      type = ChiefType.small,
      color = Chief.colors.textSecondary,
    )
    ChiefButton(
      { uri.openUri(page) },
      ButtonKind.QUIET,
      true,
    ) {
      ButtonText("Read the privacy policy")
    }
  }
}

/**
 * Settings: name, on/off, memory scopes, notes and makers.
 */
@Composable
internal fun KeySettingsSection(model: KeysModel, detail: KeyDetailModel, scope: CoroutineScope) {
  val row = detail.row
  // Without a record the whole section returns early and draws nothing.
  val record = row.record ?: return
  // Any non-null model.working turns every control below into read-only.
  val editable = model.working == null
  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    horizontalAlignment = Alignment.Start,
  ) {
    ManageSectionLabel("Settings")
    Column(
      Modifier.fillMaxWidth().chiefCard(Chief.colors).padding(Tokens.Space.s4),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
      horizontalAlignment = Alignment.Start,
    ) {
      Name(model = model, row = row, editable = editable, scope = scope)
      // LOCAL rows get the switch only when switchable; rows of every other kind always get it.
      if (row.kind != KeyKind.LOCAL || row.switchable) {
        OnOff(model = model, row = row, record = record, editable = editable, scope = scope)
      }
      val remembering = record.remembering
      // Memory scopes show only for GOOGLE and EVERNOTE rows with a non-null list; an empty list
      // still shows, as the paused state.
      if (remembering != null && (row.kind == KeyKind.GOOGLE || row.kind == KeyKind.EVERNOTE)) {
        Remembering(
          model = model,
          row = row,
          current = remembering,
          editable = editable,
          scope = scope,
        )
      }
      Notes(
        model = model,
        row = row,
        full = detail.full,
        editable = editable,
        scope = scope,
      )
      Makers(model = model, detail = detail, editable = editable, scope = scope)
    }
  }
}

/** Which non-admin members may make caps from this connection. */
@Composable
internal fun Makers(model: KeysModel, detail: KeyDetailModel, editable: Boolean, scope: CoroutineScope) {
  val colors = Chief.colors
  // Keyed on the handle, so moving to another connection closes the picker again.
  var open by remember(detail.handle) { mutableStateOf(false) }
  // A null value in detail.full gives an empty list of current makers.
  val current = (detail.full.value as KeyDetail?)?.makerIds ?: emptyList()
  // The draft set is rebuilt whenever the saved maker list changes; the state holder itself goes
  // to saveMakers rather than a copy of the set.
  val pickedState = remember(current) { mutableStateOf(current.toSet()) }
  var picked by pickedState
  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    horizontalAlignment = Alignment.Start,
  ) {
    ChiefText(
      "Who may make caps from it",
      type = ChiefType.uiStrong.at(14f),
      color = colors.text,
    )
    // While closed, only the explanation and the open button show; return@Column skips the member
    // list and the Done button.
    if (!open) {
      ChiefText(
        "Admins always may. Choose the members who may too; they can then make caps from " +
          "it, and their agents can use it.",
        type = ChiefType.small,
        color = colors.textSecondary,
      )
      ChiefButton(
        {
          open = true
          // Each opening launches a fresh load of the members.
          scope.launch { loadKeyMembers(detail) }
        },
        ButtonKind.QUIET,
        true,
      ) {
        ButtonText("Choose its makers")
      }
      return@Column
    }

    when (val members = detail.members) {
      // Members not yet requested (null) are shown the same way as members still loading.
      null, KeySection.Loading -> KeyWorkingView("Reading your org's people\u2026")

      is KeySection.Failed -> KeyNoteView(KeyNotice.failure(members.error), null, null)

      is KeySection.Loaded -> {
        // Admins are left out because they may make caps anyway; with three members of whom one is
        // an admin, two switches appear.
        val choosable = members.loaded.filter { !it.admin }
        if (choosable.isEmpty()) {
          ChiefText(
            "Everyone here is an admin, so everyone may. Add people as members in your " +
              "org to choose.",
            type = ChiefType.small,
            color = colors.textSecondary,
          )
        } else {
          for (member in choosable) {
            SettingSwitch(
              label = member.name,
              caption = member.email,
              checked = member.id in picked,
              enabled = editable,
              onCheckedChange = { on ->
                picked = if (on) picked + member.id else picked - member.id
              },
            )
          }
          // saveMakers receives only the non-admin members, the same list the switches show.
          ChiefButton(
            { scope.launch { saveMakers(model, detail, choosable, pickedState) } },
            ButtonKind.SECONDARY,
            true,
            enabled = editable,
          ) {
            ButtonText("Save the makers")
          }
        }
      }
    }
    // Done only closes the picker; picked stays remembered, so unsaved toggles are still there
    // when it is reopened.
    ChiefButton(
      { open = false },
      ButtonKind.QUIET,
      true,
    ) {
      ButtonText("Done")
    }
  }
}

/** The handle agents use, saved when its normalised form differs from the current one. */
@Composable
internal fun Name(model: KeysModel, row: KeyRow, editable: Boolean, scope: CoroutineScope) {
  // The draft resets when row.handle changes, for example after a rename succeeds.
  val nameState = remember(row.handle) { mutableStateOf(row.handle) }
  var name by nameState
  val colors = Chief.colors
  val space = Tokens.Space
  Column(
    verticalArrangement = Arrangement.spacedBy(space.s2),
    horizontalAlignment = Alignment.Start,
  ) {
    KeyField(
      label = "Name agents use",
      value = name,
      onChange = { name = it },
      placeholder = "work_mail",
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(space.s3),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // renameKey gets the state holder, not the string, so it reads the draft as it is when the
      // coroutine runs.
      ChiefButton(
        { scope.launch { renameKey(model, row, nameState) } },
        ButtonKind.SECONDARY,
        true,
        enabled = editable && name.trim().lowercase() != row.handle,
      ) {
        ButtonText("Save name")
      }
      ChiefText(
        text = "Lowercase letters, digits and _. Proxies you made keep working.",
        type = ChiefType.small,
        color = colors.textMuted,
        modifier = Modifier.weight(1f),
      )
    }
  }
}

/**
 * What you tell authors about this connection. Each line is one note; a line starting with
 * an operation and a colon notes it on that operation.
 */
@Composable
internal fun Notes(
  model: KeysModel,
  row: KeyRow,
  full: KeySection<KeyDetail>,
  editable: Boolean,
  scope: CoroutineScope,
) {
  val colors = Chief.colors
  Column(
    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    horizontalAlignment = Alignment.Start,
  ) {
    ChiefText(
      "Your notes for authors",
      type = ChiefType.uiStrong.at(14f),
      color = colors.text,
    )
    ChiefText(
      "One per line. Start a line with an operation and a colon, such as " +
        "gmail.search:, to note it on that operation.",
      type = ChiefType.small,
      color = colors.textSecondary,
    )

    // This when has no null branch, unlike the answer and members sections.
    when (full) {
      KeySection.Loading -> KeyWorkingView("Reading its notes\u2026")

      is KeySection.Failed ->
        KeyNoteView(KeyNotice(full.error.message, KeyNotice.Tone.WARN), null, null)

      is KeySection.Loaded -> {
        // Only shared notes become editable text; with one shared and one unshared note, the field
        // holds one line and the unshared note goes to parse untouched.
        val (shared, theirs) = full.loaded.notes.partition { it.shared }
        val initial = KeyNoteLines.lines(shared)
        // Keyed on the initial text, so reloaded notes replace whatever draft was typed.
        var text by remember(initial) { mutableStateOf(initial) }
        // Parsing runs again on every recomposition; a null result marks the draft as not savable
        // and brings up the length warning below.
        val parsed = KeyNoteLines.parse(text, theirs)
        ChiefField(
          value = text,
          onValueChange = { text = it },
          placeholder = "What an author should know about this connection",
          modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
          singleLine = false,
        )
        // The null check inside the lambda keeps a null parse from being saved, even though the
        // enabled flag already covers it.
        ChiefButton(
          { if (parsed != null) scope.launch { saveKeyNotes(model, row, parsed) } },
          ButtonKind.SECONDARY,
          true,
          enabled = editable && parsed != null && text != initial,
        ) {
          ButtonText("Save notes")
        }
        if (parsed == null) {
          ChiefText(
            "A note is at most 4,000 characters. Split a longer one over several lines.",
            type = ChiefType.small,
            color = colors.danger,
          )
        }
        // The wording switches between singular and plural on the count of unshared notes.
        if (theirs.isNotEmpty()) {
          ChiefText(
            if (theirs.size == 1) {
              "Your own note stays as it is: only you see it."
            } else {
              "Your ${theirs.size} own notes stay as they are: only you see them."
            },
            type = ChiefType.small,
            color = colors.textMuted,
          )
        }
      }
    }
  }
}

/**
 * Which services are remembered in memory, with save, pause and resume.
 */
@Composable
internal fun Remembering(
  model: KeysModel,
  row: KeyRow,
  current: List<String>,
  editable: Boolean,
  scope: CoroutineScope,
) {
  val colors = Chief.colors
  // EVERNOTE rows offer only notes; any other kind reaching here, which is GOOGLE, offers mail,
  // calendar and docs.
  val choices = when (row.kind) {
    KeyKind.EVERNOTE -> listOf("notes")
    else -> listOf("mail", "calendar", "docs")
  }
  // A service key with no display name falls back to the key itself.
  val names = mapOf("mail" to "Mail", "calendar" to "Calendar", "docs" to "Documents", "notes" to "Notes")
  // The draft set is rebuilt from the saved list whenever that list changes.
  val pickedState = remember(current) { mutableStateOf(current.toSet()) }
  var picked by pickedState
  val space = Tokens.Space
  Column(
    verticalArrangement = Arrangement.spacedBy(space.s2),
    horizontalAlignment = Alignment.Start,
  ) {
    ChiefText("Remember in memory", type = ChiefType.uiStrong.at(14f), color = colors.text)
    for (service in choices) {
      SettingSwitch(
        label = names[service] ?: service,
        caption = null,
        checked = service in picked,
        enabled = editable,
        onCheckedChange = { on ->
          picked = if (on) picked + service else picked - service
        },
      )
    }

    // The disclosure appears only for GOOGLE rows, linking to the model's privacy memory page.
    if (row.kind == KeyKind.GOOGLE) GoogleDisclosure(model.privacyMemoryPage)

    Row(
      horizontalArrangement = Arrangement.spacedBy(space.s2),
      verticalAlignment = Alignment.Top,
    ) {
      ChiefButton(
        { scope.launch { saveRememberingOnly(model, row, choices, pickedState) } },
        ButtonKind.SECONDARY,
        true,
        enabled = editable && current.toSet() != picked,
      ) {
        ButtonText("Save")
      }
      // An empty saved list means paused, so the quiet button offers to resume instead of pause.
      // Both act at once and skip the draft.
      if (current.isEmpty()) {
        ChiefButton(
          { scope.launch { setRememberingEverything(model, row) } },
          ButtonKind.QUIET,
          true,
          enabled = editable,
        ) {
          ButtonText("Resume remembering")
        }
      } else {
        ChiefButton(
          { scope.launch { setRememberingNothing(model, row) } },
          ButtonKind.QUIET,
          true,
          enabled = editable,
        ) {
          ButtonText("Pause remembering")
        }
      }
    }
    // The caption follows the saved list, not the draft, so it changes only after a save.
    ChiefText(
      text = if (current.isEmpty()) {
        "Paused: memory reads nothing new from this account."
      } else {
        "Chief only reads: it never changes or deletes anything there."
      },
      type = ChiefType.small,
      color = colors.textMuted,
    )
  }
}

/** One labelled switch, the shape every setting here shares. */
@Composable
internal fun SettingSwitch(
  label: String,
  caption: String?,
  checked: Boolean,
  enabled: Boolean,
  onCheckedChange: (Boolean) -> Unit,
) {
  val colors = Chief.colors
  Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(
      Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(2.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      ChiefText(label, type = ChiefType.ui.at(14f), color = colors.text)
      if (caption != null) {
        ChiefText(caption, type = ChiefType.small, color = colors.textSecondary)
      }
    }
    // The switch's checked thumb and track take the theme's accent colours through SwitchDefaults;
    // unchecked colours stay the defaults.
    Switch(
      checked = checked,
      onCheckedChange = onCheckedChange,
      enabled = enabled,
      colors = SwitchDefaults.colors(
        checkedThumbColor = colors.onAccent,
        checkedTrackColor = colors.accent,
      ),
    )
  }
}

/**
 * The on switch, with wording for a machine's local folders and for other connections.
 */
@Composable
internal fun OnOff(model: KeysModel, row: KeyRow, record: KeyRecord, editable: Boolean, scope: CoroutineScope) {
  // With no machine name on the row, the caption falls back to "its machine".
  val machine = row.machine ?: "its machine"
  // LOCAL is tested before enabled alone, so local rows get folder wording both when on and when
  // off.
  val caption = when {
    row.kind == KeyKind.LOCAL && record.enabled ->
      "Chief reads its folders on $machine. Off: it reads none of them."

    row.kind == KeyKind.LOCAL ->
      "Off: Chief reads none of its folders on $machine until you turn it on."

    record.enabled -> "Caps and agents can use it."

    else -> "Off: nothing can use it until you turn it on."
  }
  // The switch keeps no draft: each toggle launches setEnabled at once, and checked follows
  // record.enabled, so it moves only when the record changes.
  SettingSwitch(
    label = "On",
    caption = caption,
    checked = record.enabled,
    enabled = editable,
    onCheckedChange = { on -> scope.launch { model.setEnabled(row, on) } },
  )
}
