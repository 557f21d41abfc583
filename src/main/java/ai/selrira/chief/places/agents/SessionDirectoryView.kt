/*
 * Shows a searchable list of coding sessions on the user's computers, grouped by how recently they
 * were active, with a session's detail page laid over the list. SessionDirectoryPlace keeps track
 * of which session is open and hands the list a callback that sets it. SessionDirectoryList builds
 * a query from the search text and the selected machine chip, and reloads the model whenever that
 * query changes. SessionLine draws each row using the status from `shown`, and `sessionGroup`
 * sorts rows into sections. The remaining extensions turn a session's fields into caption text
 * joined with " · ".
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.client.places.SessionActivity
import ai.selrira.chief.client.places.SessionDirectoryQuery
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.client.places.SessionDirectoryView
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.combinedClickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.FootLink
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageFoot
import ai.selrira.chief.theme.RowMenuSheet
import ai.selrira.chief.theme.StatusMeta
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import java.io.File
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SessionDirectoryPlace(
  api: ChiefApi,
  /** Messages a session's recipient. */
  open: (ChatRecipient) -> Unit,
  /** Computer the list is filtered by at first. */
  initialMachine: String? = null,
) {
  // Keyed on api, so a new client clears the open session; null means only the list is visible.
  val opened = remember(api) { mutableStateOf<SessionDirectorySession?>(null) }
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    SessionDirectoryList(api, initialMachine, open) { opened.value = it }
    // Drawn after the list in the same Box, so the detail page sits on top; its close callback
    // sets the state back to null.
    opened.value?.let { session ->
      SessionPagePlace(api, session, open) { opened.value = null }
    }
  }
}

/**
 * False when the route has no "worker" entry or its value is anything other than the string
 * "live".
 */
val SessionDirectorySession.workerLive: Boolean
  get() = route.get("worker").string == "live"

@Composable
fun SessionDirectoryList(
  api: ChiefApi,
  initialMachine: String?,
  open: (ChatRecipient) -> Unit,
  showDetail: (SessionDirectorySession) -> Unit,
) {
  val colors = Chief.colors
  val sync = LocalSpacesModel.current?.sync
  // A change of api or sync creates a fresh model, which drops any sessions already loaded.
  val model = remember(api, sync) { SessionDirectoryModel().also { it.sync = sync } }
  val scope = rememberCoroutineScope()
  val openPlace = LocalOpenPlace.current
  val search = remember(api) { mutableStateOf("") }
  // An empty string means no machine filter; the state resets whenever initialMachine changes.
  val machine = remember(api, initialMachine) { mutableStateOf(initialMachine.orEmpty()) }
  val query = SessionDirectoryQuery(
    view = SessionDirectoryView.HISTORY,
    query = search.value.takeIf(String::isNotBlank),
    machine = machine.value.takeIf(String::isNotBlank),
  )
  // Decides which empty-state message appears below.
  val filtered = query.query != null || query.machine != null
  // Wait briefly so typing does not load on every keystroke.
  LaunchedEffect(api, model, query) { delay(250); model.load(api, query) }
  PlacePage(
    Place.SESSIONS,
    subtitle = "Claude Code and Codex sessions on your computers.",
  ) {
    Column(
      Modifier.fillMaxWidth().padding(top = Tokens.Space.s2),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
      ChiefField(
        value = search.value,
        onValueChange = { search.value = it.take(200) },
        placeholder = "Find a session",
        modifier = Modifier.fillMaxWidth(),
      )
      if (model.computers.isNotEmpty() || machine.value.isNotEmpty()) {
        // The selected machine is added so its chip stays visible even when the model's computer
        // list lacks it; distinct removes the copy when it is already listed.
        val machines = (model.computers + listOfNotNull(machine.value.takeIf { it.isNotEmpty() })).distinct()
        ManageChips(
          listOf(
            ManageChip("All computers", selected = machine.value.isEmpty()) { machine.value = "" },
          ) + machines.map { target ->
            ManageChip(target, selected = machine.value == target) { machine.value = target }
          },
        )
      }
      // Retry reloads the current query rather than appending to it.
      model.failure?.let { FailedNote(it, "Try again", onRecovery = { scope.launch { model.load(api, query) } }) }
      model.memoryNote?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
      // The empty state appears only after loading finishes without a failure; the loading line
      // appears only while nothing is loaded, so fetching more pages does not show it.
      if (!model.loading && model.failure == null && model.sessions.isEmpty()) {
        if (!filtered) CardEmptyLine("No sessions yet", "Put Chief on a computer") {
          openPlace(Place.AGENTS)
        }
        else CardEmptyLine("No sessions match", "Clear") {
          // Clearing both filters changes the query, which starts a fresh load through the effect
          // above.
          search.value = ""
          machine.value = ""
        }
      } else if (model.loading && model.sessions.isEmpty()) {
        ChiefText("Reading sessions…", ChiefType.small, colors.textSecondary)
      }
      val zone = ZoneId.systemDefault()
      val today = LocalDate.now(zone)
      // groupBy keeps the model's order within each group; walking SessionGroup.entries fixes the
      // section order and skips empty groups.
      val groups = model.sessions.groupBy { sessionGroup(it, today, zone) }
      SessionGroup.entries.forEach { kind ->
        val rows = groups[kind] ?: return@forEach
        Eyebrow(kind.words, Modifier.padding(start = Tokens.Space.s2, top = Tokens.Space.s4))
        rows.forEach { row -> SessionLine(row, open) { showDetail(row) } }
      }
      if (model.nextCursor != null) {
        // The link appears only while the model reports a next cursor, and append adds the next
        // page to the current rows.
        PageFoot(listOf(FootLink("More sessions") { scope.launch { model.load(api, query, append = true) } }))
      }
    }
  }
}

/** Derive Chief's calm state from provider activity; Unknown is withheld rather than guessed. */
val SessionDirectorySession.shown: SessionShown?
  get() {
    // Only sessions whose presence is "observed" get a status; all others return null.
    if (presence != "observed") return null
    val status = when (activity) {
      SessionActivity.WORKING -> ChiefStatus.WORKING
      SessionActivity.NEEDS_APPROVAL, SessionActivity.NEEDS_INPUT -> ChiefStatus.WAITING_ON_YOU
      SessionActivity.BACKGROUND, SessionActivity.IDLE -> ChiefStatus.QUIET
      SessionActivity.UNKNOWN -> null
      // With no reported activity, a live worker counts as working. For example, null activity
      // with worker "live" gives WORKING, and with any other worker value the session gets no
      // status.
      null -> if (workerLive) ChiefStatus.WORKING else null
    } ?: return null
    // The line is the activity's own text, which is null when activity is null.
    return SessionShown(status, activity?.line)
  }

@Composable
fun SessionLine(
  row: SessionDirectorySession,
  open: (ChatRecipient) -> Unit,
  details: () -> Unit,
) {
  pre(row.displayName.isNotEmpty()) { "a session is named" }
  // A row shows a status only when `shown` exists and its now flag is true.
  val live = row.shown?.takeIf { it.now }
  val colors = Chief.colors
  val haptic = LocalHapticFeedback.current
  // Keyed on factKey, so the menu closes when this slot shows a different session.
  val menuShown = remember(row.factKey) { mutableStateOf(false) }
  Column(
    Modifier.fillMaxWidth()
      .heightIn(min = Tokens.Size.target)
      .combinedClickable(
        role = Role.Button,
        onClickLabel = "Open",
        onLongClickLabel = "More",
        onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); menuShown.value = true },
        onClick = details,
      )
      .semantics(mergeDescendants = true) {}
      .padding(horizontal = Tokens.Space.s2, vertical = 10.dp),
    verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      ChiefText(
        row.displayName, ChiefType.ui, colors.text,
        modifier = Modifier.weight(1f),
        maxLines = 1,
      )
      live?.let { StatusMeta(it.status, it.status.words) }
    }
    // Live rows get a second line with the activity text, if any, then whereWords, joined by " ·
    // ".
    live?.let {
      ChiefText(
        listOfNotNull(it.line, row.whereWords()).joinToString(" · "),
        ChiefType.small, colors.textSecondary,
        maxLines = 1,
      )
    }
  }
  if (menuShown.value) {
    RowMenuSheet(
      row.displayName,
      null,
      actions = listOfNotNull(
        row.recipient?.let { target -> MenuAction("Message") { open(target) } },
        MenuAction("Open") { details() },
      ),
      close = { menuShown.value = false },
    )
  }
}

/**
 * Observed sessions give "Open", their observed time and, if the worker is not live, "messages not
 * confirmed". For example, with no observedAt and a worker that is not live, the result is "Open ·
 * messages not confirmed". Other sessions give "Not seen open now" followed by freshness.
 */
fun SessionDirectorySession.seenWords(): String {
  val words = if (presence == "observed") {
    listOfNotNull(
      "Open",
      observedAt?.let { AgentsWords.time(it) },
      "messages not confirmed".takeIf { !workerLive },
    )
  } else listOf("Not seen open now", freshness)
  return words.joinToString(" · ").also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "words" } }
}

/**
 * Uses the repoId evidence first, otherwise the last path segment of workspace; blank values fall
 * through to null.
 */
val SessionDirectorySession.repository: String?
  get() = evidence.get("repoId").string?.takeIf(String::isNotBlank)
    ?: workspace?.let(::File)?.name?.takeIf(String::isNotBlank)

val SessionDirectorySession.branch: String?
  get() = evidence.get("gitBranch").string?.takeIf(String::isNotBlank)

/**
 * Joins the provider name (plus " on <machine>" when a machine is known), the repository, and the
 * branch only when withBranch is set. For example, machine "desk" and repository "chief" give
 * "<provider> on desk · chief".
 */
fun SessionDirectorySession.whereWords(withBranch: Boolean = false): String =
  listOfNotNull(
    "${SessionWords.provider(provider)}${machine?.let { " on $it" }.orEmpty()}",
    repository,
    if (withBranch) branch else null,
  ).joinToString(" · ").also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "words" } }

fun sessionGroup(row: SessionDirectorySession, today: LocalDate, zone: ZoneId): SessionGroup {
  // A live session goes under NOW whatever its timestamps are.
  if (row.shown?.now == true) return SessionGroup.NOW
  // Prefers lastActivityAt and falls back to observedAt; a session with neither goes under
  // EARLIER.
  val day = (row.lastActivityAt ?: row.observedAt ?: return SessionGroup.EARLIER)
    .atZone(zone).toLocalDate()
  return when {
    // Dates are compared in the given zone; today or any later day counts as TODAY, and exactly
    // one day before counts as YESTERDAY.
    !day.isBefore(today) -> SessionGroup.TODAY
    day == today.minusDays(1) -> SessionGroup.YESTERDAY
    else -> SessionGroup.EARLIER
  }
}
