/*
 * Compose screens for memory that other people granted the user: the list of granted caps, one
 * cap's detail with its sources and a search, and one original read in parts. SharedWithYouPage
 * picks the screen from two fields on the shared SharedModel, `open` and `readingHandle`. Each
 * section switches on a MemoryLoad value. Failed shows the error with Try again, Loaded shows
 * content, and Idle and Loading share one progress row. Every retry or follow-up action launches a
 * suspending helper in the caller's CoroutineScope, so no work starts during composition itself.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.GrantedCap
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSectionLabel
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pages for what other people shared with you: the list, one cap, one original.
@Composable
fun SharedWithYouPage(model: SharedModel, scope: CoroutineScope, back: () -> Unit, openSpace: (String) -> Unit) {
  // Load on first show.
  LaunchedEffect(model) { model.load() }
  // Checks run in a fixed order. With no open cap, the list shows, even if a reading handle is
  // set. With an open cap and a handle, the original shows. With an open cap alone, the cap detail
  // shows.
  val open = model.open
  if (open == null) SharedListPage(model, scope, back, openSpace)
  else if (model.readingHandle != null) SharedOriginalPage(model, open, model.readingHandle!!, scope, back)
  else SharedCapPage(model, open, scope, back)
}

// === A granted cap as a row ===

@Composable
fun GrantedRow(cap: GrantedCap, onOpen: (() -> Unit)?) {
  val colors = Chief.colors
  // This is the accessibility label for the click action, and `readsHere` outranks `space`. For
  // example, a cap with `readsHere` false and a non-null space gets "Opens the space". A cap with
  // neither gets a null label.
  val openLabel = if (cap.readsHere) "Opens what was shared" else if (cap.space != null) "Opens the space" else null
  // The clickable is added only when `onOpen` is non-null, so rows with no action are not
  // announced as buttons. Padding comes after clickable, so the touch area includes the padding.
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .heightIn(min = 56.dp)
              .then(
                  if (onOpen != null)
                      Modifier.clickable(onClickLabel = openLabel, role = Role.Button, onClick = onOpen)
                  else Modifier
              )
              .padding(horizontal = Tokens.Space.s4, vertical = 12.dp),
      horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon is chosen in this order: kind "memory" gives MEMORY even when a space is set, then
    // a space gives SPACE, and anything else gives CAP.
    PlaceIconView(
        PlaceIcon.of(
            if (cap.kind == "memory") ChiefIcon.MEMORY
            else if (cap.space != null) ChiefIcon.SPACE else ChiefIcon.CAP
        ),
        colors.textMuted,
        Tokens.Size.iconSmall,
    )
    // The weight makes the text column fill the width left over, which keeps the trailing chevron
    // at the end of the row.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      ChiefText(cap.label, ChiefType.uiStrong, colors.text, maxLines = 2)
      // Who shared it, then what opening it does.
      ChiefText(SharedWords.from(cap), ChiefType.small, colors.textSecondary)
      ChiefText(
          SharedWords.does(cap),
          ChiefType.small,
          colors.textMuted,
      )
    }
    // The chevron appears under the same condition as the clickable, so only actionable rows show
    // it.
    if (onOpen != null)
        PlaceIconView(PlaceIcon.of(ChiefIcon.CHEVRON), colors.textMuted, 12.dp)
  }
}

// === Shared list ===

@Composable
fun SharedListPage(model: SharedModel, scope: CoroutineScope, back: () -> Unit, openSpace: (String) -> Unit) {
  val colors = Chief.colors
  MemoryColumn {
    MemoryBackButton(back = back)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Eyebrow("Memory")
      ChiefText(
          "Shared with you",
          ChiefType.title,
          colors.text,
          Modifier.semantics { heading() },
      )
      ChiefText(
          SHARED_INTRO,
          ChiefType.small,
          colors.textSecondary,
      )
    }

    // The Try again action launches loadShared in the given scope, not in the LaunchedEffect.
    when (val granted = model.granted) {
      // A failure shows its cause and Try again.
      is MemoryLoad.Failed ->
          MemoryNote(
              granted.error.message,
              MemoryNoteTone.WARN,
              ChiefIcon.ALERT,
              actionLabel = "Try again",
          ) { scope.launch { loadShared(model) } }
      is MemoryLoad.Loaded ->
          if (granted.loaded.isEmpty()) Column(modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s5), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefText("Nothing shared with you yet", ChiefType.uiStrong, colors.text)
                ChiefText(SHARED_EMPTY_BODY, ChiefType.small, colors.textSecondary)
              }
          else Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
              // The section label carries the number of granted caps beside its title.
              ManageSectionLabel("Shared with you", granted.loaded.size)
              // Each cap row is drawn by SharedListCap, which receives `openSpace` for caps that
              // lead to a space.
              ManageList(granted.loaded) { cap -> SharedListCap(cap, scope, model, openSpace) }
              ChiefText(SHARED_FOOT, ChiefType.small, colors.textMuted)
            }
      MemoryLoad.Idle,
      MemoryLoad.Loading -> MemoryLoadingRow("Reading what was shared with you…")
    }
  }
}

// === Shared cap detail ===

@Composable
fun SharedCapPage(model: SharedModel, cap: GrantedCap, scope: CoroutineScope, back: () -> Unit) {
  // This states the precondition that only caps with `readsHere` reach this page.
  // SharedWithYouPage does not check it, so whatever sets `model.open` must keep it.
  pre(cap.readsHere) { "a memory cap read here" }
  val colors = Chief.colors
  MemoryColumn {
    MemoryBackButton(back = back)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Eyebrow("Shared with you")
      ChiefText(
          cap.label,
          ChiefType.title,
          colors.text,
          Modifier.semantics { heading() },
      )
      ChiefText(
          "${cap.title}, shared by ${cap.from.name}",
          ChiefType.small,
          colors.textSecondary,
      )
    }

    // What it covers and where it comes from.
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
      ManageSectionLabel("What it covers")
      // The summary and the covers line are each skipped when empty. Covers are joined with " · ",
      // so ["a", "b"] shows as "a · b".
      if (cap.summary.isNotEmpty()) ChiefText(cap.summary, ChiefType.body, colors.text)
      if (cap.covers.isNotEmpty())
          ChiefText(cap.covers.joinToString(" · "), ChiefType.small, colors.textSecondary)
      // A non-null expiry keeps its first 16 characters and swaps 'T' for a space. For example,
      // "YYYY-MM-DDTHH:MM:SSZ" becomes " · until YYYY-MM-DD HH:MM UTC". A null expiry adds
      // nothing.
      val until = cap.expiresAt?.let { " · until ${it.take(16).replace('T', ' ')} UTC" } ?: ""
      ChiefText(
          "From ${cap.from.name} (${cap.from.org}) · ${cap.whereWords}$until",
          ChiefType.small,
          colors.textMuted,
      )
    }

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
      ManageSectionLabel("Sources")
      // Try again here reruns openCapFromCapPage for this cap, the path that reads its sources.
      when (val sources = model.sources) {
        // A failed source read is not an empty source list: the cause and Try again.
        is MemoryLoad.Failed ->
            MemoryNote(
                sources.error.message,
                MemoryNoteTone.WARN,
                ChiefIcon.ALERT,
                actionLabel = "Try again",
            ) { scope.launch { openCapFromCapPage(model, cap) } }
        is MemoryLoad.Loaded ->
            if (sources.loaded.isEmpty()) ChiefText("Nothing in it yet.", ChiefType.small, colors.textSecondary)
            else ManageList(sources.loaded) { line -> SharedCapLine(line, colors) }
        MemoryLoad.Idle,
        MemoryLoad.Loading -> MemoryLoadingRow("Reading its sources…")
      }
    }

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
      ManageSectionLabel("Search it")
      // The query is cut to 2000 characters on every edit. Submit launches searchShared, and clear
      // defers to `model.clearSearch()`.
      MemorySearchField(
          model.query,
          onChange = { model.query = it.take(2000) },
          submit = { scope.launch { searchShared(model) } },
          clear = { model.clearSearch() },
      )
      SharedResults(model, cap, scope)
    }
  }
}

@Composable
fun SharedResults(model: SharedModel, cap: GrantedCap, scope: CoroutineScope) {
  val colors = Chief.colors
  // Nothing renders until a search has run, meaning `searched` is non-null. Before that, whatever
  // `recall` holds is ignored.
  if (model.searched == null) return
  when (val recall = model.recall) {
    is MemoryLoad.Failed ->
        MemoryNote(
            recall.error.message,
            MemoryNoteTone.WARN,
            ChiefIcon.ALERT,
            actionLabel = "Try again",
        ) { scope.launch { searchShared(model) } }
    is MemoryLoad.Loaded -> {
      val loaded = recall.loaded
      if (loaded.passages.isEmpty())
          ChiefText("Nothing it reaches matches that.", ChiefType.small, colors.textSecondary)
      else ManageList(loaded.passages.indices.toList()) { i -> SharedResultItem(loaded, scope, model, i) }
      // Handles too long to show inline each get a quiet full-width button that opens the original
      // through openSharedOriginal.
      if (loaded.skipped.isNotEmpty()) {
        ChiefText("Too long to show here, read whole:", ChiefType.small, colors.textSecondary)
        loaded.skipped.forEach { handle -> ChiefButton({ scope.launch { openSharedOriginal(model, handle) } }, ButtonKind.QUIET, fullWidth = true) { ButtonText(handle) } }
      }
      // More results appears only while a next page exists. It is disabled during `recallingMore`,
      // so repeated taps cannot launch overlapping fetches.
      if (loaded.next != null)
          ChiefButton(
              onClick = { scope.launch { model.moreResults() } },
              kind = ButtonKind.SECONDARY,
              fullWidth = true,
              enabled = !model.recallingMore,
          ) { ButtonText(if (model.recallingMore) "Reading more…" else "More results") }
      // A failed "more" fetch shows a note with no retry action. The More results button above
      // stays available for that.
      model.moreFailure?.let { MemoryNote(it.message, MemoryNoteTone.WARN, ChiefIcon.ALERT) }
    }
    MemoryLoad.Idle,
    MemoryLoad.Loading -> MemoryLoadingRow("Searching what ${cap.from.name} shared…")
  }
}

// === Shared original detail ===

@Composable
fun SharedOriginalPage(model: SharedModel, cap: GrantedCap, handle: String, scope: CoroutineScope, back: () -> Unit) {
  val colors = Chief.colors
  MemoryColumn {
    MemoryBackButton(back = back)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Eyebrow(cap.label)
      ChiefText(
          "An original",
          ChiefType.title,
          colors.text,
          Modifier.semantics { heading() },
      )
      // Selection lets the user copy the cap title and handle.
      SelectionContainer {
        ChiefText("${cap.title} · $handle", ChiefType.mono.at(12f), colors.textMuted)
      }
    }

    // Try again reopens the same handle this page was given.
    when (val reading = model.reading) {
      is MemoryLoad.Failed ->
          MemoryNote(
              reading.error.message,
              MemoryNoteTone.WARN,
              ChiefIcon.ALERT,
              actionLabel = "Try again",
          ) { scope.launch { openSharedOriginal(model, handle) } }
      is MemoryLoad.Loaded -> SharedOriginalBody(model, cap, reading.loaded, scope)
      MemoryLoad.Idle,
      MemoryLoad.Loading -> MemoryLoadingRow("Reading the original…")
    }
  }
}

@Composable
fun SharedOriginalBody(model: SharedModel, cap: GrantedCap, reading: SharedReading, scope: CoroutineScope) {
  val colors = Chief.colors
  // Not found: the grant does not reach this original, or it is gone.
  if (!reading.found) {
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s5),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
      ChiefText("Not shared with you", ChiefType.uiStrong, colors.text)
      ChiefText(
          "${cap.from.name} did not grant you this original, or it is gone.",
          ChiefType.small,
          colors.textSecondary,
      )
    }
    return
  }
  SelectionContainer(
      modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
  ) {
    Text(
        text = reading.text,
        color = colors.text,
        style = ChiefType.mono.at(13f).text,
    )
  }
  // Read the next part of the original, when there is one.
  if (reading.next != null) {
    // Read more shows only when the reading has a next part. It is disabled while `readingMore`,
    // which prevents duplicate launches of readMoreShared.
    ChiefButton(onClick = { scope.launch { readMoreShared(model) } }, kind = ButtonKind.SECONDARY, fullWidth = true, enabled = !model.readingMore) { ButtonText(if (model.readingMore) "Reading…" else "Read more") }
  }
  // `moreFailure` is the same model field shown under search results, so an error stored there
  // appears on this page too.
  model.moreFailure?.let { MemoryNote(it.message, MemoryNoteTone.WARN, ChiefIcon.ALERT) }
}

@Composable
fun SharedPassageRow(text: String, handle: String, where: String, onOpen: () -> Unit) {
  // This precondition requires every passage to carry a non-empty handle, since the row opens the
  // original by it.
  pre(handle.isNotEmpty()) { "a passage has its handle" }
  val colors = Chief.colors
  Column(
      modifier =
          Modifier.fillMaxWidth()
              .clickable(onClickLabel = "Opens the original", role = Role.Button, onClick = onOpen)
              .padding(horizontal = Tokens.Space.s4, vertical = 14.dp),
      verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
  ) {
    // Passage text is capped at eight lines. The full text is reached by opening the original.
    ChiefText(text, ChiefType.body, colors.text, maxLines = 8)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // An empty location falls back to the word "Memory".
      ChiefText(if (where.isEmpty()) "Memory" else where, ChiefType.small, colors.textSecondary, maxLines = 1)
      ChiefText("·", ChiefType.mono.at(12f), colors.textMuted)
      // Plain Text is used here so the handle can be cut with an ellipsis on one line.
      Text(
          text = handle,
          color = colors.textMuted,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = ChiefType.mono.at(12f).text,
      )
    }
  }
}

// === Copy for the shared list ===

private const val SHARED_INTRO: String = "What other people granted you: their sources and originals, and other caps."

/**
 * This body shows only when the granted list loaded and is empty.
 */
private const val SHARED_EMPTY_BODY: String = "When someone grants you some of their memory, in a conversation, by your address or in a space, it waits here for you to read."

/**
 * This footnote shows only under a non-empty granted list, and it names the agent tools as literal
 * text.
 */
private const val SHARED_FOOT: String = "Someone's memory reaches only what they chose, for as long as they chose. Your agents find these with chief_held_cap_list and read them with chief_cap_run."
