package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.SheetPrimary
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

// Members used here but declared elsewhere:
//   fun nameSheetText(state: MutableState<String>): String
//   fun nameSheetSetText(state: MutableState<String>, s: String)
//   fun nameSheetSave(function: () -> Unit, model: SpacesModel, state: MutableState<String>, s: String)
fun memoryUndoBlock(model: SpacesModel, room: String) {
    // Drops the same three cache entries as the launch path; the memories key is per room, e.g.
    // MEMORIES + "/" + room.
    model.cache.clear("spaces")
    model.cache.clear("bootstrap")
    model.cache.clear(MEMORIES + "/" + room)
}

/**
 * Runs the share call with model.acting raised, so both memory buttons stay disabled until it
 * ends, whether it succeeds or fails.
 */
suspend fun memoryLaunchBlock(model: SpacesModel, room: String) {
    model.acting = true
    try {
        // The space list and bootstrap caches are dropped before the call, so they are reloaded
        // even if the call fails.
        model.cache.clear("spaces")
        model.cache.clear("bootstrap")
        model.client.shareTrailHere(room)
        // The per-room memories entry is dropped only after the call succeeds, so the next read
        // shows the new state.
        model.cache.clear(MEMORIES + "/" + room)
    } catch (e: Exception) {
        // Failures become a toast and are not rethrown, so the launching coroutine never fails.
        model.errors.presentToast(ErrorPolicy.message(e))
    } finally {
        // Always clears the flag, even on failure, so the buttons never stay disabled.
        model.acting = false
    }
}

fun sheetShareMemory(function: (ManageSheet) -> Unit) {
    function(ManageSheet.ShareMemory)
}

@Composable
fun NameSheet(model: SpacesModel, room: String, detail: SpaceDetail, done: () -> Unit) {
    // Keyed on room only, so the draft resets when the room changes but not when detail.name
    // changes.
    val draft = remember(room) { mutableStateOf(detail.name) }
    // Blank or whitespace-only names keep Save disabled.
    val canSave = nameSheetText(draft).isNotBlank()
    ChiefSheet(
        title = "Rename the space",
        subtitle = "Everyone in the space sees its name",
        onClose = done,
        primary = SheetPrimary("Save", enabled = canSave, onClick = { nameSheetSave(done, model, draft, room) }),
    ) {
        ChiefField(
            value = nameSheetText(draft),
            // Names are cut to 80 characters.
            onValueChange = { nameSheetSetText(draft, it.take(80)) },
            placeholder = "Chief Development",
            modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s5),
            textStyle = ChiefType.body.at(sizeSp = 15f),
        )
    }
}

@Composable
fun MemorySheet(model: SpacesModel, room: String, detail: SpaceDetail, done: () -> Unit, back: () -> Unit) {
    val colors = Chief.colors
    val memory = model.memories[room]
    ChiefSheet(
        title = "Your memory here",
        subtitle = "What agents in ${detail.name} recall from you",
        onClose = done,
    ) {
        Column(
            Modifier.padding(horizontal = Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // A null entry means the memory for this room has not been read yet.
            if (memory == null) {
                ChatProgress("Reading your memory here…")
            } else {
                ChiefText(
                    if (memory.inSpace) memory.label ?: "The conversation, as your copy holds it"
                    else "Your memory is not in this space.",
                    ChiefType.ui,
                    colors.text,
                )
                // With others ["A", "B"] the sentence ends "The space also holds A, B's."
                ChiefText(
                    (if (memory.inSpace) {
                        "Agents in the space recall from it, within what it reaches. " +
                            "Only you widen it." +
                            if (memory.others.isEmpty()) ""
                            else " The space also holds " + memory.others.joinToString(", ") + "'s."
                    } else "Nobody's agents in the space recall from what you know."),
                    ChiefType.small,
                    colors.textSecondary,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                    if (memory.inSpace) {
                        // Closes the sheet first, then lets model.holds run the removal, with an
                        // undo.
                        ChiefButton(
                            onClick = {
                                done()
                                model.holds.hold(
                                    message = "Took your memory out of ${detail.name}",
                                    caps = listOf("memory"),
                                    undo = { memoryUndoBlock(model, room) },
                                )
                            },
                            kind = ButtonKind.SECONDARY,
                            true,
                            enabled = !model.acting,
                        ) { ChiefText("Remove your memory") }
                    } else {
                        ChiefButton(
                            onClick = {
                                done()
                                model.scope.launch { memoryLaunchBlock(model, room) }
                            },
                            kind = ButtonKind.SECONDARY,
                            true,
                            enabled = !model.acting,
                        ) { ChiefText("Put my memory here") }
                    }
                    ChiefButton(onClick = back, kind = ButtonKind.QUIET, true) { ChiefText("Back") }
                }
            }
        }
    }
}

fun bringSheetDraft(back: () -> Unit, onChat: (String) -> Unit, detail: SpaceDetail) {
    // Leaves the sheet before handing the draft prompt to the chat.
    back()
    onChat(
        "Draft a cap built on the space " + detail.name +
            ", granting only the caps in it that it needs. Ask me what it should do, and for whom."
    )
}
