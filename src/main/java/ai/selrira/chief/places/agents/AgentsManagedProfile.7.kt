package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentReading
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentReadingChoice
import ai.selrira.chief.client.places.AgentReadingChoices
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Lets the user pick what an agent may read: sources and accounts, folders of
 * notes, Spaces and an optional date range.
 */
@Composable
fun ChooseReadingPane(
  page: AgentPageModel,
  model: AgentsModel,
  api: ChiefApi,
  agent: AgentSummary,
  openPage: (String) -> Unit,
  done: () -> Unit,
) {
  val c = Chief.colors
  val scope = rememberCoroutineScope()
  var loaded by remember { mutableStateOf<AgentReadingChoices?>(null) }
  var failure by remember { mutableStateOf<String?>(null) }
  var picked by remember { mutableStateOf(setOf<String>()) }
  var dated by remember { mutableStateOf(false) }
  var since by remember { mutableStateOf<Instant?>(null) }
  var until by remember { mutableStateOf<Instant?>(null) }
  var choosing by remember { mutableStateOf<String?>(null) }

  val reference = agent.reference
  LaunchedEffect(reference) {
    val context = currentCoroutineContext()
    val read = try {
      placeAttempt {
        chooseReadingGot(api, agent)
      }
    } catch (e: Throwable) {
      // A failure the boundary reports, or a cancellation while the effect is
      // still active, shows the generic message before it is rethrown.
      try {
        if (Boundary.fails(e)) {
          try {
            if (context.isActive) {
              failure = ChiefError.wentWrong().message
            }
          } catch (shown: Throwable) {
            // Only errors that Boundary.contains are dropped while the message is set; any other
            // error replaces the original.
            if (!Boundary.contains(shown)) throw shown
          }
        }
        // The error is rethrown after the message is set, so loaded stays null and only the
        // warning shows.
        throw e
      } catch (cancel: CancellationException) {
        if (context.isActive) {
          try {
            failure = ChiefError.wentWrong().message
          } catch (shown: Throwable) {
            if (!Boundary.contains(shown)) throw shown
          }
        }
        throw cancel
      }
    }
    // UNKNOWN_TOOL and INVALID_INPUT get an update prompt instead of the error's own message.
    when (read) {
      is PlaceRead.Failed ->
        failure = if (read.error.code == ChiefError.Code.UNKNOWN_TOOL ||
          read.error.code == ChiefError.Code.INVALID_INPUT
        ) {
          "This Chief can't set up agents this way yet. Update Chief, then try again."
        } else {
          read.error.message
        }
      is PlaceRead.Got -> {
        loaded = read.got
        picked = read.got.choices.filter { it.chosen }.map { it.id }.toSet() +
          (if (read.got.reading?.mode == AgentReading.Mode.SOME) {
            read.got.reading?.folders.orEmpty()
          } else {
            emptyList()
          }).map { "folder:$it" }
        since = read.got.reading?.since
        until = read.got.reading?.until
        // The date switch starts on if either end of the range was saved.
        dated = since != null || until != null
      }
    }
  }

  // Nothing happens until choices have loaded, matching the Done button's enabled rule.
  val onDone = {
    if (loaded != null) {
      scope.launch {
        failure = null
        // Choice ids and folder names are sent apart by the "folder:" prefix, each choice under
        // its kind. Dates are sent only while the date switch is on, so turning it off clears the
        // range on save but keeps the picked dates on screen.
        val chosen = loaded?.choices.orEmpty().filter { it.id in picked }
        val from = if (dated) since else null
        val to = if (dated) until else null
        val change = AgentReadingChange(agent.reference, AgentReading.Mode.SOME).apply {
          sources = chosen.filter { it.kind == AgentReadingChoice.Kind.SOURCE }.map { it.key }
          accounts = chosen.filter { it.kind == AgentReadingChoice.Kind.ACCOUNT }.map { it.key }
          spaces = chosen.filter { it.kind == AgentReadingChoice.Kind.SPACE }.map { it.key }
          folders = picked.filter { it.startsWith("folder:") }.map { it.removePrefix("folder:") }
          since = from
          until = to
        }
        chooseReadingPaneSave(page, api, agent, model, change, openPage, done)
      }
    }
    Unit
  }

  failure?.let { message ->
    AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), message)
  }
  ChiefText(
    text = "Only the sources, accounts, folders, Spaces and dates you " +
      "pick. What arrives later in them is included; nothing else is.",
    style = ChiefType.small,
    color = c.textSecondary,
  )

  val choices = loaded
  if (choices == null) {
    // The loading line shows only while neither choices nor a failure have arrived.
    if (failure == null) {
      AgentsReading("Reading what it could read\u2026")
    }
  } else {
    val sources = choices.choices.filter {
      it.kind == AgentReadingChoice.Kind.SOURCE || it.kind == AgentReadingChoice.Kind.ACCOUNT
    }
    val folders = folderChoices(choices)
    val spaces = choices.choices.filter { it.kind == AgentReadingChoice.Kind.SPACE }
    AgentsGroupLabel("Accounts and sources")
    if (sources.isEmpty()) {
      ChiefText(
        text = if (choices.counted) {
          "Nothing in your memory to choose from yet."
        } else {
          "Chief couldn't count what your memory holds just now; try again in a moment."
        },
        style = ChiefType.small,
        color = c.textSecondary,
      )
    }
    sources.forEach { source ->
      AgentsSwitchRow(
        title = source.label,
        words = source.originals?.toString(),
        on = source.id in picked,
        change = { on -> picked = if (on) picked + source.id else picked - source.id },
      )
    }
    AgentsGroupLabel("Folders of your notes")
    ChiefText(
      text = "The notes in a folder, and in the folders inside it. A note " +
        "added there later is included; one moved out is not.",
      style = ChiefType.small,
      color = c.textSecondary,
    )
    if (folders.isEmpty()) {
      ChiefText(
        text = if (choices.counted) {
          "No folders in your notes yet."
        } else {
          "Chief couldn't count what your memory holds just now; try again in a moment."
        },
        style = ChiefType.small,
        color = c.textSecondary,
      )
    }
    folders.forEach { folder ->
      AgentsSwitchRow(
        title = folder.label,
        words = null,
        on = folder.id in picked,
        change = { on -> picked = if (on) picked + folder.id else picked - folder.id },
      )
    }
    // The folder list holds only part of the folders, so the rest are named through Chief or the
    // command line.
    if (choices.moreFolders) {
      ChiefText(
        text = "More folders than this page holds: name another one to Chief, " +
          "or with chief agent reading --folder.",
        style = ChiefType.small,
        color = c.textMuted,
      )
    }
    AgentsGroupLabel("Spaces")
    if (spaces.isEmpty()) {
      ChiefText(
        text = "You're in no Spaces yet.",
        style = ChiefType.small,
        color = c.textSecondary,
      )
    }
    spaces.forEach { space ->
      AgentsSwitchRow(
        title = space.label,
        words = null,
        on = space.id in picked,
        change = { on -> picked = if (on) picked + space.id else picked - space.id },
      )
    }
    AgentsGroupLabel("Only from these dates")
    AgentsSwitchRow(
      title = "Only from these dates",
      words = null,
      on = dated,
      change = { check -> dated = check },
    )
    if (dated) {
      AgentsFlowRow {
        val range = since
        val before = until
        ChiefButton(
          onClick = { choosing = "since" },
          kind = ButtonKind.PRIMARY,
          compact = true,
        ) {
          // take(10) keeps the yyyy-MM-dd head of Instant's ISO text, which is the UTC day.
          ChiefText(
            text = range?.toString()?.take(10) ?: "Choose",
            style = ChiefType.small,
            color = Chief.colors.textPrimary,
          )
        }
        ChiefText(text = "to", style = ChiefType.small, color = Chief.colors.textSecondary)
        ChiefButton(
          onClick = { choosing = "until" },
          kind = ButtonKind.PRIMARY,
          compact = true,
        ) {
          ChiefText(
            text = before?.toString()?.take(10) ?: "Choose",
            style = ChiefType.small,
            color = Chief.colors.textPrimary,
          )
        }
      }
    }
    // An empty outside list still renders the sentence, with nothing before the full stop.
    val outside = choices.reading?.outside.orEmpty()
    ChiefText(
      text = "It never reads: ${outside.joinToString(" \u00b7 ")}." +
        " It reads only: nothing it does writes into your memory, and what it" +
        " learns stays in its own memory.",
      style = ChiefType.small,
      color = c.textMuted,
    )
  }

  ChiefButton(
    onClick = { onDone() },
    kind = ButtonKind.PRIMARY,
    fullWidth = true,
    enabled = loaded != null && "reading" !in page.busy,
  ) {
    ChiefText(text = "Done", style = ChiefType.small, color = Chief.colors.textPrimary)
  }

  choosing?.let { choice ->
    val current = if (choice == "since") since else until
    // The picker keys on the field being set, so it starts at that end's saved date, or at no
    // date.
    val state = rememberDatePickerState(
      initialSelectedDateMillis = current?.toEpochMilli(),
    )
    // Confirming with no day selected sets that end to null. Inside the confirm handler, picked is
    // the chosen instant and shadows the set of picked ids.
    DatePickerDialog(
      onDismissRequest = { choosing = null },
      confirmButton = {
        ChiefButton(
          onClick = {
            val picked = state.selectedDateMillis?.let(Instant::ofEpochMilli)
            if (choice == "since") since = picked else until = picked
            choosing = null
          },
          kind = ButtonKind.PRIMARY,
          compact = true,
        ) {
          ChiefText(text = "Set", style = ChiefType.small, color = Chief.colors.textPrimary)
        }
      },
    ) { DatePicker(state) }
  }
}
