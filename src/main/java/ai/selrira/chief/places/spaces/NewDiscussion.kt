/*
 * Builds a bottom sheet for starting a discussion in a space, plus a strip of the faces already in
 * it. NewDiscussionSheet wraps NewDiscussionForm in a modal sheet whose state will not move to
 * Hidden while spaces.starting is true. The form keeps the title, the first message, the last
 * failure and a key, all remembered per space, and sends them to spaces.startDiscussion in
 * spaces.scope. The DiscussionStart result decides what happens next: Started opens the space at
 * the new id, then calls opened, then done; Busy leaves the form as it is; Refused shows its words
 * as a warning note. Faces is drawn only when the space's people list is non-empty.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.KeyboardActions
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import java.util.UUID

import kotlinx.coroutines.launch

/// Who is in a space: up to four overlapping faces, a "+n" for the rest, and a count.
@Composable
internal fun Faces(
    faces: List<FacePerson>,
    spaceName: String,
) {
  // The precondition fails on an empty list. NewDiscussionForm only calls Faces after filtering
  // out empty lists.
  pre(faces.isNotEmpty()) { "someone is in the space" }
  val colors = Chief.colors
  // With 6 faces, shown holds the first 4 and extra is 2, so a "+2" badge follows them. With 3
  // faces, extra is 0 and no badge is drawn.
  val shown = faces.take(4)
  val extra = faces.size - shown.size

  Row(
      modifier =
          Modifier.semantics(mergeDescendants = true) {
            // The description is built from every name, not just the four shown. mergeDescendants
            // makes the row one accessibility node, so the avatars are not read one by one.
            contentDescription = NewDiscussionWords.faces(faces.map { it.name }, spaceName)
          },
      horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
      verticalAlignment = Alignment.CenterVertically) {
        // The negative spacing overlaps the 28dp avatars. The 2dp surface-coloured border on each
        // one keeps the edges apart.
        Row(
            horizontalArrangement = Arrangement.spacedBy((-8).dp),
            verticalAlignment = Alignment.Top) {
              for (person in shown) {
                PersonAvatar(
                    name = person.name,
                    picture = person.picture,
                    isYou = person.isYou,
                    size = 28.dp,
                    modifier =
                        Modifier.border(
                            2.dp,
                            colors.surface,
                            CircleShape,
                        ),
                )
              }
              if (extra > 0) {
                Box(
                    modifier =
                        Modifier.size(28.dp)
                            .border(2.dp, colors.surface, CircleShape)
                            .background(colors.subtle, CircleShape),
                    contentAlignment = Alignment.Center) {
                      ChiefText(
                          "+$extra",
                          ChiefType.count.at(11f),
                          colors.textSecondary,
                      )
                    }
              }
            }
        // The count uses the full list size, so 6 faces read "6 people" even though only four
        // avatars appear.
        ChiefText(
          SpaceWords.counted(faces.size, "person", "people"),
            ChiefType.small.at(13f),
            colors.textMuted,
        )
      }
}

/// The form that begins a discussion in `space`: a title, an optional first message,
/// and the start button.
@Composable
internal fun NewDiscussionForm(
    model: ChatModel,
    space: String,
    opened: () -> Unit,
    done: () -> Unit,
) {
  val colors = Chief.colors
  val spaces = model.spaces
  val spaceName = spaces.name(space)

  // The key is remembered per space, so recompositions and retries after a Refused result send the
  // same value. A different space gets a fresh "app:"-prefixed lowercase UUID.
  val key = remember(space) { "app:" + UUID.randomUUID().toString().lowercase() }
  // Title, message and failure are keyed on space as well, so switching spaces clears the form.
  var name by remember(space) { mutableStateOf("") }
  var message by remember(space) { mutableStateOf("") }
  var failure by remember(space) { mutableStateOf<String?>(null) }

  val nameFocus = remember { FocusRequester() }
  val messageFocus = remember { FocusRequester() }

  // canStart needs a title with at least one non-whitespace character and no start in flight. It
  // is read from the shared spaces.starting, so the button disables while a start runs.
  val starting = spaces.starting
  val canStart = name.isNotBlank() && !starting

  // Focus the title once the first frame is drawn; a new space runs this again.
  LaunchedEffect(space) {
    // Waiting one frame lets the title field attach nameFocus first; requesting focus before that
    // could fail.
    withFrameNanos {}
    nameFocus.requestFocus()
  }

  val onStart: () -> Unit = {
    if (canStart) {
      // The previous failure is cleared before the new attempt so a stale note does not linger.
      failure = null
      // The call runs in spaces.scope rather than in a scope created by this composable.
      spaces.scope.launch {
        when (val result =
            spaces.startDiscussion(
                space = space,
                title = name,
                message = message,
                key = key,
            )) {
          is DiscussionStart.Started -> {
            // The order matters: the new discussion is opened first, then opened() runs, then
            // done() dismisses the sheet.
            model.openSpace(space, result.id)
            opened()
            done()
          }

          DiscussionStart.Busy -> {
            // Busy changes nothing: no failure is set and the form keeps its input.
            Unit
          }

          is DiscussionStart.Refused -> {
            // The refusal text is shown in the warning note below the fields. Editing the title
            // clears it.
            failure = result.words
          }
        }
      }
    }
    Unit
  }

  // imePadding keeps the form above the keyboard, and verticalScroll lets it scroll when the
  // content is taller than the sheet.
  Column(
      modifier =
          Modifier.fillMaxWidth()
              .verticalScroll(rememberScrollState())
              .imePadding()
              .padding(horizontal = Tokens.Space.s5)
              .padding(top = Tokens.Space.s1, bottom = Tokens.Space.s6),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
      horizontalAlignment = Alignment.Start,
  ) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
      Box(
          modifier =
              Modifier.size(40.dp)
                  .background(colors.accentSoft, RoundedCornerShape(Tokens.Radius.md)),
          contentAlignment = Alignment.Center,
      ) {
        ChiefText("#", ChiefType.heading.at(20f), colors.accentText)
      }
      Column(
          verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
          horizontalAlignment = Alignment.Start,
      ) {
        ChiefText(
            NewDiscussionWords.title(spaceName),
            ChiefType.heading.at(20f),
            colors.text,
            Modifier.semantics { heading() },
        )
        ChiefText(
            NewDiscussionWords.subtitle(spaceName),
            ChiefType.small.at(14f),
            colors.textSecondary,
        )
      }

      // Who is in the space, shown only when anyone is.
      val p = spaces.people[space]
      // takeIf turns an empty list into null, so Faces never receives an empty list and its
      // precondition holds.
      val crew = p?.people?.takeIf { it.isNotEmpty() }
      if (crew != null) {
        Faces(
            faces = crew.map { it.face },
            spaceName = spaceName,
        )
      }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
      Eyebrow("Title")
      // The title is capped at 200 characters. Any edit also clears the failure note, and Next
      // moves focus to the message field.
      ChiefField(
          value = name,
          onValueChange = {
            name = it.take(200)
            failure = null
          },
          placeholder = "Launch checklist",
          modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
          keyboardOptions =
              KeyboardOptions(
                  capitalization = KeyboardCapitalization.Sentences,
                  imeAction = ImeAction.Next,
              ),
          keyboardActions = KeyboardActions(onNext = { messageFocus.requestFocus() }),
          leading = { ChiefText("#", ChiefType.uiStrong.at(16f), colors.textMuted) },
      )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
      Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Eyebrow("First message", Modifier.weight(1f))
        // The message is capped at 10,000 characters, so left never goes below 0. At 9,600
        // characters left is 400 and shown muted; at 9,950 it is 50 and shown in the warning
        // colour; below 9,501 characters nothing is shown.
        val left = 10_000 - message.length
        if (left < 500) {
          ChiefText(
              "$left left",
              ChiefType.mono.at(11.5f),
              if (left < 100) colors.warning else colors.textMuted,
          )
        }
      }
      ChiefField(
          value = message,
          onValueChange = { message = it.take(10_000) },
          placeholder = "Optional. Mention people or @Chief to bring them in.",
          modifier = Modifier.fillMaxWidth().heightIn(min = 112.dp).focusRequester(messageFocus),
          singleLine = false,
          keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
      )
      Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        ChiefIconView(ChiefIcon.SPACE, colors.textMuted, 13.dp)
        ChiefText(
        "Everyone in $spaceName sees it.",
            ChiefType.small.at(13f),
            colors.textMuted,
        )
      }
    }

    // The polite live region lets screen readers announce a new failure without interrupting.
    failure?.let {
      ChatNote(
          words = it,
          tone = NoteTone.WARN,
          modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
      )
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // Later calls done directly and is disabled while starting, matching the sheet's refusal to
      // hide mid-start.
      ChiefButton(onClick = done, kind = ButtonKind.SECONDARY, enabled = !starting) { ButtonText("Later") }
      ChiefButton(
          onClick = onStart,
          kind = ButtonKind.PRIMARY,
          enabled = canStart,
          modifier =
              Modifier.semantics {
                // The spoken label follows the in-flight state, just as the icon and text below
                // do.
                contentDescription =
                    if (starting) "Starting the discussion" else "Start discussion in $spaceName"
              },
      ) {
        ChiefIconView(
            if (starting) ChiefIcon.REFRESH else ChiefIcon.PLUS,
            LocalContentColor.current,
            Tokens.Size.iconSmall,
        )
        ButtonText(if (starting) "Starting…" else "Start discussion")
      }
    }
  }
}

/// The bottom sheet that begins a discussion in `space`. `opened` runs once the new
/// discussion is open, before `done` dismisses the sheet; the sheet cannot be swiped
/// away while a start is in flight.
@Composable
fun NewDiscussionSheet(
    chat: ChatModel,
    space: String,
    opened: () -> Unit = {},
    done: () -> Unit,
) {
  // The space id must be non-empty and at most 200 characters.
  pre(space.isNotEmpty() && space.length <= 200) { "a space is named by its id" }
  val colors = Chief.colors
  val spaces = chat.spaces
  // skipPartiallyExpanded opens the sheet fully. confirmValueChange rejects only a move to Hidden
  // while spaces.starting is true, so swipe or scrim dismissal waits for the start to settle.
  val state =
      rememberModalBottomSheetState(
      skipPartiallyExpanded = true,
          confirmValueChange = { it != SheetValue.Hidden || !spaces.starting },
      )
  // A dismiss request that passes the state check calls the same done the form uses.
  ModalBottomSheet(
      onDismissRequest = done,
      sheetState = state,
      containerColor = colors.surface,
  ) {
    NewDiscussionForm(chat, space, opened, done)
  }
}
