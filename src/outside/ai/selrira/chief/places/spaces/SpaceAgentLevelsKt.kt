/*
 * Glue for the Space agent-level screen: most functions write typed or picked values into Compose
 * MutableState holders that the screen owns, and the typing helpers drop unwanted characters and
 * cap length. confirmLevelChange turns the picked offer into a SpaceLevelChange and sends it down
 * one of three paths: the own-hands sheet, a confirm dialog, or a direct apply. The apply closure
 * launches applyLevelChange on the model's scope, but only while projectEpoch still matches the
 * value seen when the change was built. saveName trims the typed name and launches
 * saveSessionName.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceFullMode
import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.client.places.SpaceSandboxLimits
import ai.selrira.chief.client.places.SpaceSessionFacts
import ai.selrira.chief.theme.HeldAllowEntry
import ai.selrira.chief.theme.HeldAllows

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the change for the picked offer and applies it; a raise first asks for
// confirmation, or shows the own-hands sheet when folders or the full computer are given.
internal fun confirmLevelChange(model: SpacesModel, spaceId: String, levels: SpaceAgentLevels, choice: SpaceAgentChoice, offer: SpaceLevelOffer?, confirm: (String, () -> Unit) -> Unit, folders: List<String>, depth: Int?, includeFlag: MutableState<Boolean>, dateEnabled: MutableState<Boolean>, dateValue: MutableState<LocalDate?>, computerId: String?, sandboxLimits: SpaceSandboxLimits?, levelError: MutableState<String?>, saving: MutableState<Boolean>, ownHandsAsk: MutableState<OwnHandsAsk?>) {
    // With no offer picked, nothing is built, shown or applied.
    val offer = offer ?: return
    // A plain choice never carries folder or full-computer intent, even when the offer's level
    // matches one of them.
    val foldersLevel = offer.level == "folders" && !choice.plain
    val fullComputer = offer.level == "full_computer" && !choice.plain
    val needIntent = foldersLevel || fullComputer
    // Computer, depth, include flag and date go into the change only for folders or full computer,
    // and the folder list only for folders. The date is sent as LocalDate text, and only when
    // dateEnabled is on.
    val change = SpaceLevelChange(
        spaceId,
        choice.agent,
        offer.level,
        if (needIntent) computerId else null,
        if (foldersLevel) folders else null,
        if (needIntent) depth else null,
        if (needIntent) includeFlag.value else null,
        if (needIntent && dateEnabled.value) dateValue.value?.toString() else null,
        if (fullComputer) {
            // For full computer, missing sandbox limits return from the whole function, so no
            // change is applied and nothing is shown.
            sandboxLimits ?: return
        } else {
            null
        },
    )
    // Any offer with ownHands, or any level other than "here", counts as a raise unless
    // SpaceLevelWords.lower reports it as a lowering from the current level. For example, an offer
    // of "here" without ownHands is never a raise.
    val raising = (offer.ownHands || offer.level != "here") &&
        !SpaceLevelWords.lower(choice.level?.level, offer.level)
    // The epoch is read now because apply may run much later, after a dialog or the sheet.
    val epoch = model.projectEpoch
    val apply: () -> Unit = {
        // A change picked before the project switched is dropped.
        if (epoch == model.projectEpoch) {
            model.scope.launch { applyLevelChange(model, change, raising, offer, levelError, saving) }
        }
    }
    // The shown name is the label of the computer matching computerId, then the choice's own
    // computer, then fixed text.
    val name = levels.computers.firstOrNull { it.id == computerId }?.label
        ?: choice.computer ?: "The computer it runs on"
    val gate = if (fullComputer) SpaceLevelWords.sandboxReason(choice.name, name, levels.name)
        else SpaceLevelWords.unlockReason(choice.name, offer.name, levels.name)
    // Raises with intent go to the sheet, other raises to confirm, and lowerings or plain moves
    // apply at once.
    if (raising && needIntent) {
        // The depth of 3 only fills the sheet's wording; the change itself keeps a null depth.
        ownHandsAsk.value = OwnHandsAsk(
            OwnHandsWords.of(
                levels.people, levels.name, choice.name, offer.level, name,
                folders, depth ?: 3, includeFlag.value,
                if (dateEnabled.value) dateValue.value?.toString() else null,
                if (fullComputer) sandboxLimits else null,
            ),
            reason = gate,
            apply = apply,
        )
    } else if (raising) {
        confirm(gate, apply)
    } else {
        apply()
    }
}
internal fun rosterAddedHint(): String = "the exact Space roster is added to"

internal fun showLevelError(levelError: MutableState<String?>, message: String?) {
    levelError.value = message
}

internal fun dismissOwnHandsAsk(ownHandsAsk: MutableState<OwnHandsAsk?>) {
    ownHandsAsk.value = null
}

internal fun acceptOwnHandsAsk(confirm: (String, () -> Unit) -> Unit, ask: OwnHandsAsk, ownHandsAsk: MutableState<OwnHandsAsk?>) {
    // The sheet is cleared before confirm runs, so accepting leads to a second confirmation with
    // the same reason and apply.
    ownHandsAsk.value = null
    confirm(ask.reason, ask.apply)
}

internal fun addAgentHere(choice: SpaceAgentChoice, pickedAgent: MutableState<String?>, pickedLevel: MutableState<String?>) {
    pickedAgent.value = choice.agent
    pickedLevel.value = "here"
}

// Opens an agent at the level it holds now, or at "here" when that level is not offered.
internal fun changeAgentLevel(choice: SpaceAgentChoice, pickedAgent: MutableState<String?>, pickedLevel: MutableState<String?>, computerId: MutableState<String?>, fullMode: MutableState<String?>, levelError: MutableState<String?>) {
    pickedAgent.value = choice.agent
    // The agent's current level is kept only if it is among the offered LEVELS. The computer, full
    // mode and error are cleared so picks made for another agent do not carry over.
    pickedLevel.value = choice.level?.level?.takeIf { it in SpaceLevelOffer.LEVELS } ?: "here"
    computerId.value = null
    fullMode.value = null
    levelError.value = null
}

internal fun typeFolderDepth(depthText: MutableState<String>, text: String) {
    // Digits are kept before the cap, so "1a2b34567" becomes "1234".
    depthText.value = text.filter { it.isDigit() }.take(4)
}

internal fun typeSandboxCpus(cpuText: MutableState<String>, text: String) {
    cpuText.value = text.filter { it.isDigit() }.take(2)
}

internal fun typeSandboxMemory(memoryText: MutableState<String>, text: String) {
    // Digits and dots are kept, up to 7 characters.
    memoryText.value = text.filter { it.isDigit() || it == '.' }.take(7)
}

internal fun typeSandboxDisk(diskText: MutableState<String>, text: String) {
    diskText.value = text.filter { it.isDigit() }.take(4)
}

internal fun typeSandboxHours(hoursText: MutableState<String>, text: String) {
    hoursText.value = text.filter { it.isDigit() || it == '.' }.take(7)
}

internal fun typeSandboxDepth(depthText: MutableState<String>, text: String) {
    depthText.value = text.filter { it.isDigit() }.take(4)
}

internal fun pickOffer(offer: SpaceLevelOffer, pickedLevel: MutableState<String?>, levelError: MutableState<String?>) {
    pickedLevel.value = offer.level
    levelError.value = null
}

internal fun pickFullMode(mode: SpaceFullMode, fullMode: MutableState<String?>, levelError: MutableState<String?>) {
    fullMode.value = mode.mode
    levelError.value = null
}

internal fun passFolderPick(onPick: (String?) -> Unit, folder: String?) {
    onPick(folder)
}

internal fun pickFolderComputer(computerId: MutableState<String?>, id: String) {
    computerId.value = id
}

internal fun typeNotes(notesText: MutableState<String>, text: String) {
    // Notes are capped at 20000 characters.
    notesText.value = text.take(20000)
}

internal fun setFolderIncludeFlag(includeFlag: MutableState<Boolean>, flag: Boolean) {
    includeFlag.value = flag
}

internal fun setFolderDateEnabled(dateEnabled: MutableState<Boolean>, flag: Boolean) {
    dateEnabled.value = flag
}

internal fun openFolderDatePicker(datePickerOpen: MutableState<Boolean>) {
    datePickerOpen.value = true
}

internal fun passSandboxPick(onPick: (String?) -> Unit, value: String?) {
    onPick(value)
}

internal fun pickSandboxComputer(computerId: MutableState<String?>, id: String) {
    computerId.value = id
}

internal fun setSandboxIncludeFlag(includeFlag: MutableState<Boolean>, flag: Boolean) {
    includeFlag.value = flag
}

internal fun setSandboxDateEnabled(dateEnabled: MutableState<Boolean>, flag: Boolean) {
    dateEnabled.value = flag
}

internal fun openSandboxDatePicker(datePickerOpen: MutableState<Boolean>) {
    datePickerOpen.value = true
}

internal fun undoHeldAllow(entry: HeldAllowEntry) {
    HeldAllows.undo(entry.key)
}

internal fun SemanticsPropertyReceiver.describeChoice(choice: SpaceAgentChoice) {
    // For example, a choice not yet here reads "Add: " followed by its name.
    contentDescription = (if (choice.here) "Change level" else "Add") + ": " + choice.name
}

internal fun closeDatePicker(datePickerOpen: MutableState<Boolean>) {
    datePickerOpen.value = false
}

// Saves the trimmed name; a blank name is ignored.
internal fun saveName(scope: CoroutineScope, nameText: MutableState<String>, model: SpacesModel, spaceId: String, facts: SpaceSessionFacts, onSaved: () -> Unit, editing: MutableState<Boolean>) {
    // The name is trimmed only for the check and the save; the field keeps its spaces. A blank
    // name launches nothing and leaves editing on.
    val name = nameText.value.trim()
    if (name.isNotEmpty()) {
        // The save runs on the caller's scope, not the model's scope.
        scope.launch { saveSessionName(model, spaceId, facts, name, onSaved, editing) }
    }
}

internal fun startNaming(editing: MutableState<Boolean>) {
    editing.value = true
}

internal fun typeName(nameText: MutableState<String>, text: String) {
    // The cap of 80 applies before trimming, so spaces count toward it.
    nameText.value = text.take(80)
}

internal fun KeyboardActionScope.saveOnDone(save: () -> Unit) {
    save()
}

internal fun saveOnClick(save: () -> Unit) {
    save()
}
