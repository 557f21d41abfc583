package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingAction

import ai.selrira.chief.client.places.Waiting
import ai.selrira.chief.client.places.WaitingFold
import ai.selrira.chief.client.places.WaitingGroup
import ai.selrira.chief.client.places.WaitingItem
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import androidx.compose.runtime.Composable

/** A section's card-less items as rows. Items that share a fold are drawn together
 *  under that fold's head; the rest are drawn one row each. */
@Composable
fun WaitingRows(
  items: List<WaitingItem>,
  itemFolds: List<WaitingFold>,
  fixingOf: (WaitingItem) -> Boolean,
  model: WaitingModel,
  folds: FoldsOpen,
  act: (String, WaitingAction, String?) -> Unit,
  open: (String) -> Unit,
) {
  pre(items.isNotEmpty()) { "drawn only when rows exist" }
  // A fold's items become one Folded entry; an item in no fold becomes a One entry.
  val entries = WaitingEntry.of(items, itemFolds)
  // Rows are keyed by entry key, so two entries must never share a key.
  ManageList(entries, { it.key }) { entry ->
    when (entry) {
      is WaitingEntry.One -> WaitingRow(entry.item, fixingOf(entry.item), entry.item.id in model.answering, model.refused[entry.item.id], act, open)
      is WaitingEntry.Folded ->
        FoldRows(entry.fold, entry.items, entry.items.any(fixingOf), model, folds, act, open)
    }
  }
}

/** Items that are not counted in Waiting on you: those with a card as cards, the
 *  rest as rows. */
@Composable
fun UncountedSection(waiting: Waiting, model: WaitingModel, folds: FoldsOpen, act: (String, WaitingAction, String?) -> Unit, open: (String) -> Unit) {
  val uncounted = waiting.uncounted
  pre(uncounted.isNotEmpty()) { "drawn only when something is not counted" }
  // Ids of the items in the fixing group; an uncounted row with one of them is drawn as being fixed.
  val working = waiting.groups.filter { it.id == "fixing" }
    .flatMap { group -> group.items.map { it.id } }.toSet()
  ManageSection("Also to look at", uncounted.size) {
    ChiefText("Not counted in Waiting on you.", ChiefType.small, Chief.colors.textMuted)
    val caps = uncounted.filter { it.card != null }
    // Cards are drawn before rows, whatever order the items came in.
    caps.forEach { AskCard(it, it.id in model.answering, model.refused[it.id], { item, a, t -> act(item.id, a, t) }, open) }
    val direct = uncounted.filter { it.card == null }
    // All uncounted items may have cards, leaving this list empty; the guard is needed because
    // WaitingRows requires at least one item.
    if (direct.isNotEmpty()) WaitingRows(direct, waiting.uncountedFolds, { it.id in working }, model, folds, act, open)
  }
}

/** A group's section, headed by its title: items with a card as cards, the rest as
 *  rows, then the group's note if it has one. */
@Composable
fun WaitingSection(group: WaitingGroup, model: WaitingModel, folds: FoldsOpen, act: (String, WaitingAction, String?) -> Unit, open: (String) -> Unit) {
  pre(group.items.isNotEmpty()) { "a section is drawn for a group with items" }
  ManageSection(group.title, group.items.size) {
    val caps = group.items.filter { it.card != null }
    val direct = group.items.filter { it.card == null }
    caps.forEach { AskCard(it, it.id in model.answering, model.refused[it.id], { item, a, t -> act(item.id, a, t) }, open) }
    // The lambda ignores the item it is given, so every card-less row in the "fixing" group is
    // drawn as being fixed; the others never are.
    if (direct.isNotEmpty()) WaitingRows(direct, group.folds, { group.id == "fixing" }, model, folds, act, open)
    // The note goes last, under both cards and rows.
    group.note?.let { ChiefText(it, ChiefType.small, Chief.colors.textMuted) }
  }
}
