package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceKnownFolder
import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.client.places.SpaceSandboxLimits
import ai.selrira.chief.client.places.SpaceSystemLevel
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import java.time.LocalDate
import kotlinx.coroutines.launch

fun folderQueryChanged(query: MutableState<String>, text: String) {
    query.value = text.take(1000)
}

/** Adds the typed folder to the list and selects it, then closes the add field. */
fun addTypedFolder(
    query: MutableState<String>,
    folders: MutableState<List<SpaceKnownFolder>>,
    selectedPaths: MutableState<Set<String>>,
    adding: MutableState<Boolean>,
) {
    // If the text gives no folder, nothing changes and the field stays open.
    val folder = LevelChoiceWords.typed(query.value) ?: return
    folders.value = folders.value + folder
    selectedPaths.value = selectedPaths.value + folder.path
    query.value = ""
    adding.value = false
}

// Without an offer the sandbox stays on.
fun sandboxCheckedChanged(offer: SpaceLevelOffer?, useSandbox: MutableState<Boolean>, checked: Boolean) {
    // With no offer, unchecking keeps the sandbox on.
    useSandbox.value = checked || offer == null
}

fun SemanticsPropertyReceiver.fullComputerSemantics() {
    contentDescription = "Full computer"
}

fun openSpace(onOpen: (String) -> Unit, levels: SpaceAgentLevels) {
    onOpen(levels.spaceId)
}

fun chooseFolders(useSandbox: MutableState<Boolean>) {
    useSandbox.value = false
}

fun chooseSandbox(useSandbox: MutableState<Boolean>) {
    useSandbox.value = true
}

fun toggleAdvanced(advanced: MutableState<Boolean>) {
    advanced.value = !advanced.value
}

fun cpuChanged(cpus: MutableState<String>, text: String) {
    // Keeps digits only, at most two, so "1a23" becomes "12".
    cpus.value = text.filter { it.isDigit() }.take(2)
}

fun memoryChanged(memory: MutableState<String>, text: String) {
    // Keeps digits and dots, at most seven characters, so "2.5 GB" becomes "2.5".
    memory.value = text.filter { it.isDigit() || it == '.' }.take(7)
}

fun processesChanged(processes: MutableState<String>, text: String) {
    processes.value = text.filter { it.isDigit() }.take(4)
}

fun diskChanged(disk: MutableState<String>, text: String) {
    disk.value = text.filter { it.isDigit() || it == '.' }.take(7)
}

fun minutesChanged(minutes: MutableState<String>, text: String) {
    minutes.value = text.filter { it.isDigit() }.take(4)
}

fun keepMemoryChanged(keepMemory: MutableState<Boolean>, checked: Boolean) {
    keepMemory.value = checked
}

fun deadlineOnChanged(deadlineOn: MutableState<Boolean>, checked: Boolean) {
    deadlineOn.value = checked
}

fun showDatePicker(datePicker: MutableState<Boolean>) {
    datePicker.value = true
}

/**
 * Builds the level change for the chosen offer. Raising the level goes through [gate] first;
 * lowering it applies at once.
 */
fun applyFolderLevel(
    choice: SpaceAgentChoice,
    levelId: String,
    plain: Boolean,
    levels: SpaceAgentLevels,
    key: String?,
    folders: List<SpaceKnownFolder>,
    taskCap: Int?,
    limits: SpaceSandboxLimits?,
    model: SpacesModel,
    currentLevelId: String,
    scopeLabel: String,
    gate: (String, () -> Unit) -> Unit,
    useSandbox: MutableState<Boolean>,
    keepMemory: MutableState<Boolean>,
    deadlineOn: MutableState<Boolean>,
    deadline: MutableState<LocalDate?>,
    onDone: () -> Unit,
) {
    // An unknown level id does nothing and onDone is not called.
    val offer = choice.offer(levelId) ?: return
    // A plain change sends only space, agent and level; folders, memory, deadline and limits are
    // left out.
    val change = if (plain) {
        SpaceLevelChange(levels.spaceId, choice.agent, levelId)
    } else {
        // In the sandbox the folder list is sent as null.
        val chosenFolders = if (useSandbox.value) null else folders
        val memory = keepMemory.value
        // With the deadline on but no date picked, no expiry is sent; a picked date goes as
        // ISO-8601 year-month-day text.
        val expires = if (deadlineOn.value) deadline.value?.toString() else null
        // A sandbox cannot be set up without limits.
        val sandboxLimits = if (useSandbox.value) limits ?: return else null
        SpaceLevelChange(levels.spaceId, choice.agent, levelId, key, chosenFolders, taskCap, memory, expires, sandboxLimits)
    }
    // The epoch is read before the gate, so a project switch while confirmation is pending makes
    // the later launch a no-op.
    val epoch = model.projectEpoch
    val lower = SpaceLevelWords.lower(currentLevelId, levelId)
    val apply = { launchLevelChange(epoch, model, change, !lower, offer, scopeLabel, onDone) }
    val reason = if (useSandbox.value) {
        SpaceLevelWords.sandboxReason(choice.name, scopeLabel, levels.name)
    } else {
        SpaceLevelWords.unlockReason(choice.name, offer.name, levels.name)
    }
    // Only a raise asks through the gate; a lower or same-level move runs at once, and apply
    // receives !lower as its raising flag.
    if (!lower) gate(reason, apply) else apply()
}

// Skipped when the project changed since the change was built.
fun launchLevelChange(
    epoch: Int,
    model: SpacesModel,
    change: SpaceLevelChange,
    raising: Boolean,
    offer: SpaceLevelOffer,
    scopeLabel: String,
    onDone: () -> Unit,
) {
    if (epoch == model.projectEpoch) {
        model.scope.launch {
            model.changeLevel(change, raising, offer, scopeLabel)
            // onDone runs only after changeLevel returns.
            onDone()
        }
    }
}

fun SemanticsPropertyReceiver.confirmSemantics(choice: SpaceAgentChoice) {
    contentDescription = "Confirm with Face ID / Fingerprint: " + choice.name
}

fun hideDatePicker(datePicker: MutableState<Boolean>) {
    datePicker.value = false
}

fun systemValueChanged(value: MutableState<String>, text: String) {
    value.value = text
}

fun SemanticsPropertyReceiver.headingSemantics() {
    heading()
}

fun pickSystemValue(text: String, picked: MutableState<String>) {
    picked.value = text
}

fun confirmSystemFull(
    gate: (String, () -> Unit) -> Unit,
    choice: SpaceAgentChoice,
    levels: SpaceAgentLevels,
    model: SpacesModel,
    level: SpaceSystemLevel,
    onDone: () -> Unit,
    error: MutableState<String?>,
) {
    val apply = { launchSystemFull(model, levels, level, onDone, error) }
    // Full computer always asks through the gate.
    gate(SpaceLevelWords.unlockReason(choice.name, "Full computer", levels.name), apply)
}

fun launchSystemFull(
    model: SpacesModel,
    levels: SpaceAgentLevels,
    level: SpaceSystemLevel,
    onDone: () -> Unit,
    error: MutableState<String?>,
) {
    model.scope.launch {
        val failure = model.unlockSystemFull(levels.spaceId, level)
        // A null failure means success; otherwise the message is shown and onDone is skipped.
        if (failure == null) onDone() else error.value = failure
    }
}

fun openWhyLink(handler: UriHandler, url: String) {
    handler.openUri(url)
}
