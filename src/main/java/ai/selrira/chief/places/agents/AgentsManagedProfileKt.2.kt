package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.AgentMemoryRead
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.isOwnMemory
import ai.selrira.chief.client.places.isReading
import ai.selrira.chief.client.places.memory
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Drops the agent's own-memory caps and reading caps from [cards]. */
fun shownCaps(cards: List<AgentCapCard>): List<AgentCapCard> =
  cards.filter { !it.isOwnMemory && !it.isReading }

/**
 * Pane for one [AgentMemoryHead]: reads the file when opened, shows the corrected-version line,
 * and lets the text be edited and saved. A body that isn't text is described, not shown.
 */
@Composable
fun MemoryFilePane(
  page: AgentPageModel,
  model: AgentsModel,
  api: ChiefApi,
  agent: AgentSummary,
  head: AgentMemoryHead,
  done: () -> Unit,
) {
  val c = Chief.colors
  val scope = rememberCoroutineScope()
  val content = remember { mutableStateOf<AgentMemoryRead?>(null) }
  val draft = remember { mutableStateOf("") }
  val readError = remember { mutableStateOf<String?>(null) }
  val saving = remember { mutableStateOf(false) }

  // Reads the file into the pane; a failed read turns into a note instead.
  suspend fun load() {
    // The context is captured once so the catch blocks can check whether this coroutine is still
    // active before writing the note.
    val context = currentCoroutineContext()
    val got = try {
      placeAttempt { api.agentsPlace.memory(agent.reference, head.name) }
    } catch (e: Throwable) {
      try {
        if (Boundary.fails(e)) {
          try {
            if (context.isActive) {
              readError.value = ChiefError.wentWrong().message
            }
          } catch (e1: Throwable) {
            if (!Boundary.contains(e1)) throw e1
          }
        }
        // The caught error is always rethrown after the note is set, so the load still fails for
        // the caller.
        throw e
      } catch (e1: CancellationException) {
        if (context.isActive) {
          try {
            readError.value = ChiefError.wentWrong().message
          } catch (e2: Throwable) {
            if (!Boundary.contains(e2)) throw e2
          }
        }
        throw e1
      }
    }
    when (val r = got) {
      is PlaceRead.Got -> {
        content.value = r.got
        // Text bodies can be edited; a body that isn't text leaves the editor empty.
        draft.value = r.got.text ?: ""
        readError.value = null
      }
      is PlaceRead.Failed ->
        readError.value = when (r.error.code) {
          ChiefError.Code.UNKNOWN_TOOL, ChiefError.Code.INVALID_INPUT ->
            "This Chief can't set up agents this way yet. Update Chief, then try again."
          else -> "Its memory couldn't be read just now. Nothing is lost; try again in a moment."
        }
    }
  }

  // Keyed on the file name, so showing a different file reads it again.
  LaunchedEffect(head.name) {
    load()
  }

  readError.value?.let { AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), text = it) }
  val c0 = content.value

  // Neither content nor an error yet means the read is still running.
  if (c0 == null && readError.value == null) {
    AgentsReading("Reading ${ManagedWords.state(head.name)}…")
    return
  }
  // A failed read with nothing loaded shows only the note above.
  if (c0 == null) return
  if (c0.text == null) {
    // Not text Chief can show here, so only a note is shown.
    ChiefText(
      "This state isn't text Chief can show here. It is kept exactly as the agent wrote it.",
      style = ChiefType.small,
      color = c.textSecondary,
    )
    return
  }

  // Falls back to the head's version, then to 0.
  val revision = c0.revision ?: head.version ?: 0
  ChiefText(ProfileWords.correctLine(revision), style = ChiefType.small, color = c.textSecondary)

  AgentsEditor(
    text = draft.value,
    onChange = { draft.value = it },
    placeholder = "",
    minHeight = 280.dp,
  )
  // Enabled only when not saving, the draft isn't empty, and it differs from the loaded text.
  ChiefButton(
    onClick = {
      saving.value = true
      val proposed = draft.value
      scope.launch {
        when (val r = placeAttempt {
          memorySave(api, agent, head, revision, mutableStateOf(proposed))
        }) {
          is PlaceRead.Got -> {
            saving.value = false
            // Updating the loaded text makes it equal the draft, which turns Save off.
            content.value = r.got
            page.cameBack(api, agent, model)
            done()
          }
          is PlaceRead.Failed -> {
            saving.value = false
            // Each failure keeps the draft, so the edits can be saved again.
            readError.value = when (r.error.code) {
              ChiefError.Code.CONFLICT ->
                "This File changed while you were editing. Its newer version is shown; " +
                  "your words are safe to reapply."
              ChiefError.Code.UNKNOWN_TOOL, ChiefError.Code.INVALID_INPUT ->
                "This Chief can't set up agents this way yet. Update Chief, then try again."
              ChiefError.Code.UPSTREAM ->
                "That correction is too large to save as written here. Nothing was changed."
              else -> "That agent didn't answer just now. Nothing was changed."
            }
          }
        }
      }
    },
    kind = ButtonKind.PRIMARY,
    fullWidth = true,
    enabled = !saving.value && draft.value.isNotEmpty() && draft.value != c0.text,
  ) {
    ButtonText(if (saving.value) "Saving…" else "Save correction")
  }
}
