/*
 * Renders an agent's reach in three groups: its own capabilities, one card per space it runs in,
 * and what always holds. ReachSection turns each item into a composable lambda and passes each
 * group's list to ReachRows. ReachRows shows the first four rows and folds the rest behind a
 * "more" row. Each list keeps its unfolded flag under its caption key. A space's Remove button
 * only records that space in the leaving state. The confirm dialog at the end is what launches
 * page.leaveSpace in the remembered coroutine scope.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentReach
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ReachOperation
import ai.selrira.chief.client.places.ReachSpace
import ai.selrira.chief.client.places.ReachWords
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * The reach ledger of an agent, in three groups in a fixed order: its own capabilities, the spaces it
 * runs in (each with what it grants there), and what always holds. Removing a space asks first.
 */
@Composable
internal fun ReachSection(
  page: AgentPageModel,
  api: ChiefApi,
  agent: AgentSummary,
  reach: AgentReach,
  openCap: (String) -> Unit,
  openSpace: (String) -> Unit,
) {
  val colors = Chief.colors
  val scope = rememberCoroutineScope()
  val words = reach.words
  // The space waiting for removal confirmation, or null while no dialog is shown. Pressing another
  // card's Remove replaces the earlier choice.
  var leaving by remember { mutableStateOf<ReachSpace?>(null) }
  AgentSection(title = reach.title) {
    ChiefText(reach.rule, ChiefType.body, colors.text)
    reach.note?.let { note -> ChiefText(note, ChiefType.small, colors.warning) }

    AgentsGroupLabel(reach.ownTitle)
    if (reach.own.isEmpty()) {
      ChiefText(words.ownNone, ChiefType.small, colors.textSecondary)
    } else {
      // Each own capability row opens that capability's screen; a turned-off one says so as its warning.
      val ownEntries = reach.own.map { cap ->
        @Composable {
          ReachCapRow(
            label = cap.label,
            caption = null,
            operations = cap.operations,
            warning = if (cap.state == "off") words.turnedOff else cap.why,
            words = words,
            onClick = { openCap(cap.capId) },
          )
        }
      }
      // Each caption ("own", "space:<id>", "always") keys its own remembered fold state, so
      // unfolding one list leaves the others folded.
      ReachRows(
        caption = "own",
        entries = ownEntries,
        words = words,
        framed = true,
      )
    }

    AgentsGroupLabel(reach.spacesTitle)
    // No else branch is needed: with no spaces the loop below runs zero times, and only this
    // message appears.
    if (reach.spaces.isEmpty()) {
      ChiefText(words.spacesNone, ChiefType.small, colors.textSecondary)
    }
    for (space in reach.spaces) {
      // A space is one card: a tappable header opening the space, its lines, the capabilities it grants,
      // what it withholds, and a Remove button.
      Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
      ) {
        Row(
          modifier = Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button) { openSpace(space.spaceId) },
          horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          ChiefText(space.name, ChiefType.ui, colors.text, Modifier.weight(1f), maxLines = 1)
          PlaceIconView(PlaceIcon.of(ChiefIcon.CHEVRON), colors.textMuted, Tokens.Size.iconSmall)
        }
        space.asks?.let { asks -> ChiefText(asks, ChiefType.small, colors.textSecondary) }
        // With posts "two channels", this gives "<runsHere> two channels."; with no posts it is
        // just words.runsHere, with no period added.
        val runs = space.posts?.let { posts -> "${words.runsHere} $posts." } ?: words.runsHere
        ChiefText(runs, ChiefType.small, colors.textSecondary)
        if (space.caps.isNotEmpty()) {
          val capEntries = space.caps.map { cap ->
            @Composable {
              // A granted capability row opens the space that grants it, not the capability
              // screen. Its caption names what brought the capability in.
              ReachCapRow(
                label = cap.label,
                caption = cap.broughtBy,
                operations = cap.operations,
                warning = null,
                words = words,
                onClick = { openSpace(space.spaceId) },
              )
            }
          }
          // The space id in the caption gives each space card its own fold state, even when two
          // spaces list the same capabilities.
          ReachRows(
            caption = "space:${space.spaceId}",
            entries = capEntries,
            words = words,
            framed = false,
          )
        }
        if (space.withheld.isNotEmpty()) {
          // Withheld items are rendered through words() and joined with "; " after words.notHere,
          // on one muted line.
          ChiefText(
            "${words.notHere} ${space.withheld.joinToString("; ") { it.words() }}",
            ChiefType.small,
            colors.textMuted,
          )
        }
        // Remove is disabled while page.busy contains "spaces". Pressing it only opens the confirm
        // dialog; nothing is removed here.
        ChiefButton(
          onClick = { leaving = space },
          kind = ButtonKind.QUIET,
          true,
          enabled = !page.busy.contains("spaces"),
        ) { ButtonText(words.remove) }
      }
    }

    AgentsGroupLabel(reach.alwaysTitle)
    // The always group has no empty message; an empty list reaches ReachRows as zero entries.
    val alwaysEntries = reach.always.map { item ->
      @Composable {
        Box(
          Modifier.fillMaxWidth().padding(
            horizontal = Tokens.Space.s4,
            vertical = Tokens.Space.s3,
          ),
          contentAlignment = Alignment.TopStart,
        ) { ChiefText(item, ChiefType.small, colors.text) }
      }
    }
    ReachRows(
      caption = "always",
      entries = alwaysEntries,
      words = words,
      framed = true,
    )
  }

  // Dismiss clears leaving. Confirm launches page.leaveSpace for that space in the composition's
  // coroutine scope, so the suspend call runs outside the click handler.
  leaving?.let { space ->
    AgentsConfirm(
      title = "${words.remove}: ${space.name}?",
      words = "",
      action = words.remove,
      dismiss = { leaving = null },
      confirm = { scope.launch { page.leaveSpace(space.spaceId, api, agent) } },
    )
  }
}

/**
 * One capability row: the label, a second line of source + operations, an optional warning, and a state
 * pill whenever it has operations. The whole row is clickable.
 */
@Composable
private fun ReachCapRow(
  label: String,
  caption: String?,
  operations: List<ReachOperation>,
  warning: String?,
  words: ReachWords,
  onClick: () -> Unit,
) {
  // Every row needs a non-empty label; pre enforces this before anything is drawn.
  pre(label.isNotEmpty()) { "a cap by its label" }
  val colors = Chief.colors
  // One data-changing operation is enough to mark the whole row as writing: the pill becomes
  // words.changesData with the WARN tone. Otherwise it is words.readsOnly in PLAIN.
  val writes = operations.any { it.changesData }
  val from = caption?.let { "${words.from} $it" }
  val operationsText = operations.joinToString(" · ") { it.words }
  // Example: caption "Mail" with operations "read" and "send" gives "<from> Mail · read · send".
  // The ifEmpty null drops an empty operations text, so there is no trailing separator. No caption
  // and no operations gives "", and the second line is skipped.
  val detail = listOfNotNull(from, operationsText.ifEmpty { null }).joinToString(" · ")
  Row(
    modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
      .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      ChiefText(label, ChiefType.ui, colors.text, maxLines = 1)
      if (detail.isNotEmpty()) {
        ChiefText(detail, ChiefType.small, colors.textMuted, maxLines = 1)
      }
      warning?.let { text -> ChiefText(text, ChiefType.small, colors.warning) }
    }
    // A row without operations gets no pill at all, rather than a reads-only one.
    if (operations.isNotEmpty()) {
      StatePill(
        if (writes) words.changesData else words.readsOnly,
        if (writes) PillTone.WARN else PillTone.PLAIN,
      )
    }
  }
}

/**
 * A list of already formed rows: the first [REACH_WINDOW] show, then a "more" row that unfolds the rest
 * in place. A [framed] list goes through [ManageList]; otherwise the rows stack with hairline rules
 * between them. The order the caller gives is kept.
 */
@Composable
private fun ReachRows(
  caption: String,
  entries: List<@Composable () -> Unit>,
  words: ReachWords,
  framed: Boolean,
) {
  pre(caption.isNotEmpty()) { "a list by its key" }
  val colors = Chief.colors
  // Keyed on caption, so a list that gets a new caption starts folded again.
  var unfolded by remember(caption) { mutableStateOf(false) }
  // Six entries give hidden = 2: four rows plus a "more" row built from words.more(2). Four or
  // fewer entries give hidden <= 0, so every row shows and there is no "more" row.
  val hidden = entries.size - REACH_WINDOW
  val shown =
      if (unfolded || hidden <= 0) {
        entries
      } else {
        entries.take(REACH_WINDOW) +
            listOf(
                @Composable {
                  // Tapping sets unfolded to true for this caption. Nothing here sets it back, so
                  // the list stays open while the key is remembered.
                  Box(
                    Modifier.fillMaxWidth().heightIn(min = Tokens.Size.target)
                      .clickable(role = Role.Button) { unfolded = true }
                      .padding(horizontal = Tokens.Space.s4),
                    contentAlignment = Alignment.CenterStart,
                  ) { ChiefText(words.more(hidden), ChiefType.small, colors.textSecondary, maxLines = 1) }
                }
            )
      }
  // Framed lists hand the row lambdas, including any "more" row, to ManageList, which invokes each
  // one.
  if (framed) {
    ManageList(shown) { entry -> entry() }
  } else {
    Column(Modifier.fillMaxWidth()) {
      // A hairline goes before every row except the first, so n rows get n-1 rules. The "more" row
      // counts as a row.
      shown.forEachIndexed { index, entry ->
        if (index > 0) {
          Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
        }
        entry()
      }
    }
  }
}

/** How many list rows show before the rest fold behind a "more" row. */
private const val REACH_WINDOW = 4
