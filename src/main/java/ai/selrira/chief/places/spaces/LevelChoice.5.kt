package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceKnownFolder
import ai.selrira.chief.client.places.SpaceLevelComputer
import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.client.places.SpaceSystemLevel
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.launch

/** Stands in for the agents' name when none is given. */
private fun defaultAgentsLabel(): String = "one of this space's agents"

/**
 * Picks an offered level. A level that unlocks more than the agents have asks first; a pick made
 * before the project changed is dropped.
 */
private fun pickOffer(
  current: String,
  model: SpacesModel,
  askUnlock: (String, () -> Unit) -> Unit,
  choice: SpaceAgentChoice,
  levels: SpaceAgentLevels,
  message: MutableState<String?>,
  offer: SpaceLevelOffer,
) {
  // Picking the current level, or any level while the model is acting, does nothing and keeps the
  // old message.
  if (offer.level != current && !model.acting) {
    message.value = null
    // The epoch is read now so that a pick confirmed after the project changed is dropped rather
    // than applied to the new project.
    val epoch = model.projectEpoch
    // "here" never asks. Any other level asks unless SpaceLevelWords.lower says it is below the
    // current one, and setAgentLevel is told which case this was.
    val unlocks = offer.level != "here" && !SpaceLevelWords.lower(current, offer.level)
    val apply: () -> Unit = {
      if (epoch == model.projectEpoch) {
        model.scope.launch { model.setAgentLevel(levels, choice, offer, unlocks) }
      }
    }
    if (unlocks) {
      askUnlock(SpaceLevelWords.unlockReason(choice.name, offer.name, levels.name), apply)
    } else {
      apply()
    }
  }
}

@Composable
fun SystemRows(
  model: SpacesModel,
  levels: SpaceAgentLevels,
  choice: SpaceAgentChoice,
  level: SpaceSystemLevel,
  askUnlock: (String, () -> Unit) -> Unit,
  openPage: (SheetPage) -> Unit,
) {
  val colors = Chief.colors
  // Moving up the level list asks first; moving down applies at once.
  val set: (String, String) -> Unit = remember(level, model, levels, askUnlock, choice) {
    { target, name ->
      if (target != level.level && !model.acting) {
        val apply: () -> Unit = {
          model.scope.launch { model.setSystemLevel(levels, level, target) }
        }
        // A later place in LEVELS counts as higher. A current level missing from LEVELS gives -1,
        // so every listed target asks first; a target missing from LEVELS never asks.
        if (SpaceSystemLevel.LEVELS.indexOf(target) > SpaceSystemLevel.LEVELS.indexOf(level.level)) {
          askUnlock(SpaceLevelWords.unlockReason(choice.name, name, levels.name), apply)
        } else {
          apply()
        }
      }
    }
  }
  val onHere: () -> Unit = remember(set) { { set("space", "Here") } }
  ChoiceLine("Here", "Answer in this space only", level.level == "space", !model.acting, onHere)
  val onFolders: () -> Unit = remember(set) { { set("local", "Folders") } }
  ChoiceLine("Folders", "They can also read its past sessions", level.level == "local", !model.acting, onFolders)
  // Full computer opens its own page instead of setting the level here, which the trailing arrow
  // in its title shows.
  val onFull: () -> Unit = remember(openPage) { { openPage(SheetPage.SYSTEM_FULL) } }
  ChoiceLine(
    "Full computer \u203a",
    "They can also allow or deny the commands it asks to run",
    level.level == "full",
    !model.acting,
    onFull,
  )
  ChiefText(
    text = LevelChoiceWords.sameEverywhere(choice.name),
    style = ChiefType.small.at(12.8f),
    color = colors.textMuted,
    modifier = Modifier.padding(top = Tokens.Space.s1),
  )
}

private fun SemanticsPropertyReceiver.choiceLineDescription(title: String, detail: String, current: Boolean) {
  // For example, "Here. Answer in this space only, its level now".
  contentDescription = "$title. $detail" + (if (current) ", its level now" else "")
}

private fun SemanticsPropertyReceiver.foldersPageHeading() {
  heading()
}

private fun pickComputer(selectedComputer: MutableState<String?>, computer: SpaceLevelComputer) {
  selectedComputer.value = computer.id
}

private fun toggleFolder(selected: MutableState<Set<String>>, folder: SpaceKnownFolder, checked: Boolean) {
  // Adding a path already there or removing one that is absent leaves the set unchanged.
  selected.value = if (checked) selected.value + folder.path else selected.value - folder.path
}

private fun SemanticsPropertyReceiver.folderDescription(folder: SpaceKnownFolder) {
  contentDescription = folder.name
}
