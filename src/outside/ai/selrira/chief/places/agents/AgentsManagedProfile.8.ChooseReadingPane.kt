/*
 * Shows and edits what one agent may read. ChooseReadingPane loads the agent's reading choices
 * through the model and keeps the selection, the optional date bounds and any errors in remembered
 * state. It then draws a loading note, a reload row, a waiting note or the chooser. Pressing the
 * apply button checks the date drafts, and saveReadingChange then turns the selected ids into an
 * AgentReadingChange and launches sendReadingChange in the given scope when the change names
 * something to read. The history row fetches past changes through launchReadingHistory each time
 * it is opened, and results that arrive after page.open falls to zero are not applied.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.AgentReading
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentReadingChoice
import ai.selrira.chief.client.places.AgentReadingChoices
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.memoryHeads
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.PageRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Reading chooser
// ---------------------------------------------------------------------------

@Composable
internal fun ChooseReadingPane(
  page: AgentPageModel,
  summary: AgentSummary,
  scope: CoroutineScope,
  model: AgentsModel,
  api: ChiefApi,
  onOpen: (AgentPane) -> Unit,
  onChanged: () -> Unit,
) {
  val colors = Chief.colors
  // Load the choices and the reading once per agent.
  val loading = remember { mutableStateOf(true) }
  // Holds the message of the last failed load. A successful load clears it, and it picks the title
  // of the reload row.
  val loadError = remember { mutableStateOf<String?>(null) }
  val choices = remember { mutableStateOf<AgentReadingChoices?>(null) }
  // Ids of the checked choices, seeded from the loaded reading's mostRestrictive value. Because it
  // is a Set, toggling the same id on twice keeps one copy.
  val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
  // True while date narrowing is on. The drafts below go into a change only while this is true,
  // and turning it off keeps their values.
  val userSpecifiedDates = remember { mutableStateOf(false) }
  val sinceDraft = remember { mutableStateOf<Instant?>(null) }
  val untilDraft = remember { mutableStateOf<Instant?>(null) }
  // Holds either a date validation message or the "choose at least one" message set by
  // saveReadingChange. Any edit to a date clears it.
  val draftError = remember { mutableStateOf<String?>(null) }
  val showHistory = remember { mutableStateOf(false) }
  // Filled by launchReadingHistory. Hiding the history does not clear it, so reopening shows the
  // last list until a new one arrives.
  val history = remember { mutableStateOf<List<AgentReadingChange>>(emptyList()) }

  suspend fun load() {
    // Set again for reloads so the loading branch can show while choices are still null.
    if (loading.value.not()) loading.value = true
    val result = model.loadReading(summary.reference)
    // A result that arrives after the page closed is not applied.
    if (page.open > 0) {
      // On success every field is replaced from the loaded value, so unsaved local selections and
      // drafts are lost on reload.
      result
        .onSuccess { loaded ->
          choices.value = loaded.choices
          selectedIds.value = loaded.mostRestrictive
          // Narrowing starts on if the saved reading has either bound; for example, a since with
          // no until still turns it on.
          userSpecifiedDates.value = loaded.reading?.since != null ||
            loaded.reading?.until != null
          sinceDraft.value = loaded.reading?.since
          untilDraft.value = loaded.reading?.until
          loadError.value = null
        }
        .onFailure {
          // Falls back to a fixed sentence when the failure carries no message.
          loadError.value = it.message ?: "Couldn't load what this agent can see."
        }
    }
    // Cleared even when the result was discarded, so the flag does not stay set after the page
    // closes.
    loading.value = false
  }

  // Keyed on the agent reference, so switching agents cancels a running load and starts a new one.
  // The remembered states are not keyed, so they keep the previous agent's values until that load
  // lands.
  LaunchedEffect(summary.reference) {
    load()
  }

  ManageGroup {
    ManageRow(
      title = ProfileWords.READING_TITLE,
      body = ProfileWords.READING_HOW,
    )
    val loaded = choices.value
    when {
      // Only a load with nothing yet loaded shows the loading note. A reload after a success keeps
      // drawing the old choices while it runs.
      loading.value && loaded == null -> LoadingNote()
      // Reached when not loading and nothing has loaded, either after a failure (the title is the
      // error) or before any result.
      loaded == null -> {
        // Nothing loaded: offer to look again.
        ManageRow(
          title = loadError.value ?: ProfileWords.READING_DEFAULT,
          body = if (loadError.value != null) {
            ProfileWords.READING_RELOAD_HOW
          } else {
            null
          },
          action = ManageRowAction(
            label = ProfileWords.RELOAD_READING,
            onClick = { runAction(scope) { load() } },
          ),
        )
      }
      // Nothing to choose yet.
      loaded.choices.isEmpty() && loaded.folders.isEmpty() -> {
        ChiefText(
          text = ProfileWords.GATHERING_CHOICES,
          style = ChiefType.body,
          color = colors.textSecondary,
        )
      }
      else -> {
        // Toggling only changes the local selection; nothing is saved until the apply button runs
        // saveReadingChange.
        ChooserCard(
          heading = ProfileWords.WHAT_TO_READ,
          selectedIds = selectedIds.value,
          group = model::group,
          status = model::status,
          onToggle = { choice, on ->
            selectedIds.value = if (on) selectedIds.value + choice.id
            else selectedIds.value - choice.id
          },
        ) {
          ManageRow(
            title = ProfileWords.NARROW_TIME,
            body = ProfileWords.NARROW_TIME_HOW,
            action = ManageRowAction(
              label = if (userSpecifiedDates.value) {
                ProfileWords.NARROW_TIME_STOP
              } else {
                ProfileWords.NARROW_TIME_START
              },
              onClick = {
                userSpecifiedDates.value = userSpecifiedDates.value.not()
              },
            ),
          )
          // The date fields and the apply button are drawn only while narrowing is on.
          if (userSpecifiedDates.value) {
            Column(
              modifier = Modifier.padding(
                horizontal = Spacing.lg,
                vertical = Spacing.lg,
              ),
              verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
              DateDraft(
                label = ProfileWords.SINCE_LABEL,
                value = sinceDraft.value,
                onValue = {
                  sinceDraft.value = it
                  draftError.value = null
                },
              )
              DateDraft(
                label = ProfileWords.UNTIL_LABEL,
                value = untilDraft.value,
                onValue = {
                  untilDraft.value = it
                  draftError.value = null
                },
              )
              // validatedDates returns a message when the drafts are unacceptable and null when
              // they may be sent. A message stops the save here.
              ChiefButton(
                content = ProfileWords.APPLY_TIME,
                kind = ButtonVariant.Secondary,
                onClick = {
                  val checked = ReadingPolicy.validatedDates(
                    sinceDraft.value,
                    untilDraft.value,
                  )
                  if (checked != null) {
                    draftError.value = checked
                    return@ChiefButton
                  }
                  saveReadingChange(
                    scope = scope,
                    summary = summary,
                    choices = choices,
                    selectedIds = selectedIds,
                    userSpecifiedDates = userSpecifiedDates,
                    sinceDraft = sinceDraft,
                    untilDraft = untilDraft,
                    errorState = draftError,
                    model = page,
                    api = api,
                    agents = model,
                    onOpen = onOpen,
                    onChanged = onChanged,
                  )
                },
              )
              // Amber marks a message the user must act on, unlike the muted help text below it.
              draftError.value?.let {
                ChiefText(
                  text = it,
                  style = ChiefType.small,
                  color = colors.amber,
                )
              }
              ChiefText(
                text = ProfileWords.DATES_HOW,
                style = ChiefType.small,
                color = colors.textMuted,
              )
            }
          }
        }
        // The history is loaded only when asked for.
        ManageRow(
          title = ProfileWords.READING_HISTORY_TITLE,
          body = ProfileWords.READING_HISTORY_HOW,
          action = ManageRowAction(
            label = if (showHistory.value) {
              ProfileWords.HIDE_HISTORY
            } else {
              ProfileWords.SHOW_HISTORY
            },
            onClick = {
              showHistory.value = showHistory.value.not()
              if (showHistory.value) {
                // Each opening starts a new fetch, and closing does not cancel one already
                // running.
                scope.launchReadingHistory(page, summary, history)
              }
            },
          ),
        )
        if (showHistory.value) {
          // An empty list reads as no history. The same text shows while the fetch runs and after
          // it fails, because failures are ignored.
          if (history.value.isEmpty()) {
            ChiefText(
              text = ProfileWords.NO_HISTORY,
              style = ChiefType.small,
              color = colors.textMuted,
            )
          } else {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
              for (entry in history.value) {
                // Each change is shown only by its time, as formatted by historyWhen.
                ChiefText(
                  text = ProfileWords.historyWhen(entry.when_),
                  style = ChiefType.small,
                  color = colors.textSecondary,
                )
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Builds the reading change from the chosen items and, when it names
 * something to read, sends it; otherwise it says what is missing.
 */
private fun saveReadingChange(
  scope: CoroutineScope,
  summary: AgentSummary,
  choices: MutableState<AgentReadingChoices?>,
  selectedIds: MutableState<Set<String>>,
  userSpecifiedDates: MutableState<Boolean>,
  sinceDraft: MutableState<Instant?>,
  untilDraft: MutableState<Instant?>,
  errorState: MutableState<String?>,
  model: AgentPageModel,
  api: ChiefApi,
  agents: AgentsModel,
  onOpen: (AgentPane) -> Unit,
  onChanged: () -> Unit,
) {
  // The change always asks for a SOME reading, and its lists are filled in below by setting fields
  // on this object.
  val update = AgentReadingChange(
    agent = summary.reference,
    reading = AgentReading.Mode.SOME,
  )
  // Only ids that match a loaded choice count, so a selected id with no matching choice is
  // ignored.
  val selectedChoices = choices.value?.choices.orEmpty()
    .filter { selectedIds.value.contains(it.id) }
  // Choices are split by kind and sent by key: SOURCE goes to sources, ACCOUNT to accounts and
  // SPACE to spaces. A choice of any other kind adds nothing.
  update.sources = selectedChoices
    .filter { it.kind == AgentReadingChoice.Kind.SOURCE }
    .map { it.key }
  update.accounts = selectedChoices
    .filter { it.kind == AgentReadingChoice.Kind.ACCOUNT }
    .map { it.key }
  // Folders come from folderChoices rather than the flat choice list, but they are matched against
  // the same selected ids.
  update.folders = (choices.value?.let(::folderChoices).orEmpty())
    .filter { it.id in selectedIds.value }
    .map { it.key }
  update.spaces = selectedChoices
    .filter { it.kind == AgentReadingChoice.Kind.SPACE }
    .map { it.key }
  // A saved SOME reading keeps its originals, views and conversations.
  val kept = choices.value?.reading
    ?.takeIf { it.mode == AgentReading.Mode.SOME }
  // Without a saved SOME reading, originals, views and conversations are left as the constructor
  // set them.
  if (kept != null) {
    // Conversations that a choice already stands for are left out.
    val sourceChoiceConversations = choices.value?.choices.orEmpty()
      .mapNotNull { it.conversation }
      .toSet()
    update.originals = kept.originals
    update.views = kept.views
    // For example, kept conversations a and b, plus one choice whose conversation is a, leave only
    // b.
    update.conversations = kept.conversations.filterNot(sourceChoiceConversations::contains)
  }
  // Dates are attached only while narrowing is on, so a bound left in a hidden draft is not sent.
  if (userSpecifiedDates.value) {
    update.since = sinceDraft.value
    update.until = untilDraft.value
  }
  // A change that names nothing but dates is refused here, and the message appears under the date
  // fields through errorState.
  if (update.namesSomething.not()) {
    errorState.value = "Choose at least one source, account, folder or Space; dates only narrow them."
    return
  }
  // Sending runs in the caller's scope, so this function returns before it completes.
  scope.launch {
    sendReadingChange(
      model = model,
      api = api,
      summary = summary,
      agents = agents,
      update = update,
      onOpen = onOpen,
      onChanged = onChanged,
    )
  }
}

/** Loads the reading history for display. */
private fun CoroutineScope.launchReadingHistory(
  model: AgentPageModel,
  summary: AgentSummary,
  history: MutableState<List<AgentReadingChange>>,
) {
  launch {
    // Returns without loading when no collaboration is selected, leaving history as it was.
    if (ActiveCollaboration.selected().not()) return@launch
    // A failure is ignored, and a success is applied only while the page is still open.
    model.loadReadingHistory(summary)
      .onSuccess { if (model.open > 0) history.value = it }
  }
}

