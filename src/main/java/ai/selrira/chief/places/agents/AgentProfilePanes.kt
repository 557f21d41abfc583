/*
 * Builds two agent profile panes in Compose. SpacesCapsPane lays out the agent's home spaces, its
 * connection caps and links to further panes, all from the AgentPageModel it is given. Every cap
 * change goes through one remembered fill callback that wraps spacesCapsChange. A cap picked for
 * removal waits in remembered state until its confirm dialog is accepted or dismissed.
 * MemoryFilePane reads one memory file whenever its name changes and keeps the read, an editable
 * draft, an error note and a saving flag in remembered state. It saves the draft against the
 * revision it displayed.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.ManagedSetupChange
import ai.selrira.chief.client.places.capCards
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.client.places.reach
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.PageRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.AgentMemoryRead
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.isOwnMemory
import ai.selrira.chief.client.places.isReading
import ai.selrira.chief.client.places.memory
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/**
 * Spaces come from page.spaces and caps from page.detail. Pane switches go through open, and cap
 * changes go through fill. A pending removal lives in removing.
 */
@Composable
fun SpacesCapsPane(
    row: AgentRow, page: AgentPageModel, model: AgentsModel, api: ChiefApi,
    open: (AgentPane) -> Unit, openCap: (String) -> Unit, openPage: (String) -> Unit,
    giveAccess: () -> Unit,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    val agent = row.agent
    val detail = page.detail
    val spaces = page.spaces
    val home = spaces?.filter { it.here } ?: emptyList()
    val spacesModel = LocalSpacesModel.current
    // True while no "spaces" operation is listed in page.busy. Each space row receives this flag.
    val busyClear = !page.busy.contains("spaces")
    // which cap asked to go away
    val removing = remember { mutableStateOf<AgentCapCard?>(null) }

    // ---- Spaces ----
    AgentsGroupLabel("Spaces")
    // While spaces is null, a single line stands in for the list. It shows a retry if
    // page.spacesFailure is set, and the in-flight text otherwise.
    if (spaces == null) {
        // A failed load is a retryable error; only a true in-flight read says
        // "Reading its spaces…" — the two are never shown together.
        ManageList(listOf(Unit)) {
            // The retry relaunches page.load in this pane's scope. That scope is cancelled when
            // the pane leaves composition.
            val fail = page.spacesFailure
            if (fail != null) CardEmptyLine(
                "Its spaces couldn't be read",
                "Try again",
            ) { scope.launch { page.load(api, agent) } }
            else CardEmptyLine("Reading its spaces\u2026")
        }
    } else {
        // Only spaces whose here flag is set become rows. The "Add to a space" row is always
        // appended, so this list is never empty.
        val rows = home.map<AgentSpace, @Composable () -> Unit> { sp ->
            { SpacesCapsRow(sp, spacesModel, busyClear, scope, page, api, agent, open) }
        } + listOf<@Composable () -> Unit> {
            QuietRow("Add to a space \u203a") { open(AgentPane.AddToSpace) }
        }
        ManageList(rows) { it() }
    }

    // ---- Connections & caps ----
    AgentsGroupLabel("Connections & caps")
    val managed = detail?.managed
    val cards = detail?.capCards ?: emptyList()
    val shown = shownCaps(cards)
    // Remembered under these keys so that rows get the same lambda until one of the inputs
    // changes. It takes a cap name and a callback to run with the resulting ManagedSetupChange.
    val fill: (String, (ManagedSetupChange) -> Unit) -> Unit = remember(scope, page, api, agent, model, openPage) {
        { name, after -> spacesCapsChange(scope, page, api, agent, model, openPage, name, after) }
    }
    if (managed != null) {
        // True while a "setup" operation is listed in page.busy. It is passed to every row's
        // CapButtons.
        val busyEmpty = page.busy.contains("setup")
        val rows = shown.map<AgentCapCard, @Composable () -> Unit> { card ->
            {
                ManageRow(
                    title = card.label,
                    subtitle = listOfNotNull(card.state.replaceFirstChar { it.uppercase() }, card.reason).joinToString(" · "),
                    leading = { Glyph(ChiefIcon.KEY, size = 32.dp) },
                    titleStyle = ChiefType.uiStrong,
                    trailing = { Row { CapButtons(fill, card, cards, busyEmpty, openCap, removing) } },
                    titleLines = 2,
                )
            }
        }
        // The empty line appears only when shownCaps filtered everything out. The "Give it access"
        // row always ends the list.
        val setup = if (shown.isEmpty()) listOf<@Composable () -> Unit> { EmptyCapsHone() } else emptyList<@Composable () -> Unit>()
        val access = setup + listOf<@Composable () -> Unit> { QuietRow("Give it access \u203a", giveAccess) }
        ManageList(rows + access) { it() }
    } else {
        // Without a managed state, show the agent's key limit instead.
        val grant = agent.grantSummary
        // When there is no grant summary, the ceiling passes as null and the flag as false.
        // AgentPageWords.limit picks the heading and subtitle from these values and the agent
        // kind.
        val (head, tail) = AgentPageWords.limit(
            grant?.keyCeiling, grant != null, agent.agentKind,
        )
        ManageList(listOf(Unit)) {
            PageRow(title = head, subtitle = tail) { }
        }
    }

    // ---- links ----
    ManageList(
        listOfNotNull<@Composable () -> Unit>(
            { QuietRow("Memory & reading \u203a") { open(AgentPane.MemoryReading) } },
            if (home.isNotEmpty() && detail?.reach != null) (
                { QuietRow("What its runs can reach \u203a") { open(AgentPane.Reach) } }
            ) else null,
        ),
    ) { it() }

    // The confirm dialog exists only while removing holds a cap. Dismissing it or confirming it
    // clears that state.
    removing.value?.let { cap ->
        AgentsConfirm(
            title = ProfileWords.removeTitle(cap.label),
            words = "The agent, its memory and its conversation stay; it stops using this cap. The cap itself stays yours.",
            action = "Remove",
            dismiss = { cancelRemove(removing) },
        ) {
            // Clearing first closes the dialog before removeCap sends the change through fill with
            // the full card list.
            cancelRemove(removing)
            removeCap(fill, cap, cards)
        }
    }
}

/** Shown in place of the caps list when no cap is shown. */
@Composable
private fun EmptyCapsHone() = CardEmptyLine("No caps yet: it works in Chief with its own memory.")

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
  // Stays null until a read succeeds. A failed read leaves it null and sets readError instead.
  val content = remember { mutableStateOf<AgentMemoryRead?>(null) }
  val draft = remember { mutableStateOf("") }
  val readError = remember { mutableStateOf<String?>(null) }
  val saving = remember { mutableStateOf(false) }

  // Reads the file into the pane; a failed read turns into a note instead.
  suspend fun load() {
    // Captured before the call so that the catch blocks can check whether this coroutine is still
    // active before writing the error state.
    val context = currentCoroutineContext()
    val got = try {
      placeAttempt { api.agentsPlace.memory(agent.reference, head.name) }
    } catch (e: Throwable) {
      try {
        // When Boundary.fails accepts the error, the generic message is shown. Anything thrown by
        // that write is rethrown unless Boundary.contains it. The original error is then rethrown
        // either way.
        if (Boundary.fails(e)) {
          try {
            if (context.isActive) {
              readError.value = ChiefError.wentWrong().message
            }
          } catch (e1: Throwable) {
            if (!Boundary.contains(e1)) throw e1
          }
        }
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
    // Got replaces the shown content and draft and clears any note. Failed only sets the note and
    // leaves earlier content in place.
    when (val r = got) {
      is PlaceRead.Got -> {
        content.value = r.got
        // Text bodies can be edited; a body that isn't text leaves the editor empty.
        draft.value = r.got.text ?: ""
        readError.value = null
      }
      is PlaceRead.Failed ->
        readError.value = when (r.error.code) {
          // These two codes get an update message. Every other code gets a try-again message.
          ChiefError.Code.UNKNOWN_TOOL, ChiefError.Code.INVALID_INPUT ->
            "This Chief can't set up agents this way yet. Update Chief, then try again."
          else -> "Its memory couldn't be read just now. Nothing is lost; try again in a moment."
        }
    }
  }

  // Keyed on the file name, so showing a different file reruns the read. The remembered states are
  // not keyed, so they carry over until that read settles.
  LaunchedEffect(head.name) {
    load()
  }

  readError.value?.let { AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), text = it) }
  val read = content.value

  // Shows the reading line while no content and no note exist. The function returns early, so
  // nothing else is composed.
  if (read == null && readError.value == null) {
    AgentsReading("Reading ${ManagedWords.state(head.name)}…")
    return
  }
  // With a note but no content, only the note stays on screen.
  if (read == null) return
  if (read.text == null) {
    // Not text Chief can show here, so only a note is shown.
    ChiefText(
      "This state isn't text Chief can show here. It is kept exactly as the agent wrote it.",
      style = ChiefType.small,
      color = c.textSecondary,
    )
    return
  }

  // Falls back to the head's version, then to 0.
  val revision = read.revision ?: head.version ?: 0
  ChiefText(ProfileWords.correctLine(revision), style = ChiefType.small, color = c.textSecondary)

  AgentsEditor(
    text = draft.value,
    onChange = { draft.value = it },
    placeholder = "",
    minHeight = 280.dp,
  )
  ChiefButton(
    onClick = {
      saving.value = true
      val proposed = draft.value
      scope.launch {
        // The displayed revision goes with the draft text, copied into a fresh state when the
        // button is clicked, so later typing does not change what is saved.
        when (val r = placeAttempt {
          memorySave(api, agent, head, revision, mutableStateOf(proposed))
        }) {
          is PlaceRead.Got -> {
            saving.value = false
            content.value = r.got
            // On success the page refreshes through cameBack before done closes this pane.
            page.cameBack(api, agent, model)
            done()
          }
          is PlaceRead.Failed -> {
            saving.value = false
            // On a conflict, load replaces content and draft with the newer version. The proposed
            // text is then put back, so the next save uses the newer revision with the user's
            // words.
            if (r.error.code == ChiefError.Code.CONFLICT) {
              load()
              draft.value = proposed
            }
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
    enabled = !saving.value && draft.value.isNotEmpty() && draft.value != read.text,
  ) {
    // The label reads "Saving…" while a save is in flight. The button stays disabled then, and
    // also when the draft is empty or matches the text read.
    ButtonText(if (saving.value) "Saving…" else "Save correction")
  }
}
