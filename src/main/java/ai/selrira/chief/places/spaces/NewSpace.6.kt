package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDraftView
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Notice shown while Chief is still writing a draft for this space; nothing otherwise.
@Composable
fun StillWriting(security: SpaceSecurityModel, space: String?, open: () -> Unit) {
    // A talk only counts when its space matches this one, so a null space matches only a talk
    // whose space is also null.
    val talk = security.talk?.takeIf { it.space == space }
    if (talk == null || !talk.working) return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText("Chief is still writing a draft.", ChiefType.small, Chief.colors.textSecondary,
            Modifier.weight(1f))
        ChiefButton(open, ButtonKind.QUIET, true, content = { ChiefText("Open the chat") })
    }
}

private fun newSpaceStepLabel(): String = "one of three steps"
/**
 * Without a draft name the flow starts at step 1; otherwise it resumes at start.
 */
private fun newSpaceIndexState(view: SpaceDraftView?, start: Int): MutableIntState =
    mutableIntStateOf(if (view?.name == null) 1 else start)
private fun newSpaceNameState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.name ?: "")
private fun newSpaceAboutState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.about ?: "")
private fun newSpaceKindState(view: SpaceDraftView?): MutableState<Boolean> =
    mutableStateOf(view?.how?.kind == "draft")
private fun newSpaceAgentsState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.agents?.joinToString(",") ?: "")
private fun newSpaceEmptyState(): MutableState<String> = mutableStateOf("")
private fun <T> newSpaceNullState(): MutableState<T?> = mutableStateOf(null)
private fun newSpacePresetState(view: SpaceDraftView?): MutableState<String?> =
    mutableStateOf(view?.how?.takeIf { it.kind == "preset" }?.presetId)
private fun newSpaceFalseState(): MutableState<Boolean> = mutableStateOf(false)
/**
 * Defaults to true when there is no draft or the field is null.
 */
private fun newSpaceWithChiefState(view: SpaceDraftView?): MutableState<Boolean> =
    mutableStateOf(view?.withChief ?: true)
private fun newSpaceAskFirstState(view: SpaceDraftView?): MutableState<Boolean> =
    mutableStateOf(view?.askFirst ?: true)
private fun newSpacePeopleState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.people?.joinToString(",") { it.first } ?: "")
private fun newSpaceEmailsState(view: SpaceDraftView?): MutableState<String> =
    mutableStateOf(view?.emails?.joinToString(", ") ?: "")
private fun newSpaceRequestKeyState(model: SpacesModel): MutableState<String> =
    mutableStateOf(model.newRequestKey())
private fun newSpaceOrgIdState(view: SpaceDraftView?): MutableState<String?> =
    mutableStateOf(view?.orgId)

/** Closes the flow: a review closes itself, a new page opened from the chat returns to it. */
private fun newSpaceCloseAction(
    view: SpaceDraftView?,
    model: SpacesModel,
    go: (Place) -> Unit,
) {
    if (view != null) {
        model.editReview(null)
    } else {
        // The origin is read before closeNew(), so the return decision uses the value from while
        // the flow was open.
        val fromChat = model.newSpaceFromChat
        model.closeNew()
        if (fromChat) go(Place.CONVERSATIONS)
    }
}

private fun setNewSpaceIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setNewSpaceText(state: MutableState<String>, value: String) { state.value = value }
private val newSpaceText = { self: MutableState<String> -> self.value }
private fun setNewSpaceFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private val newSpaceFlag = { self: MutableState<Boolean> -> self.value }
private fun setNewSpaceNumber(state: MutableState<Int?>, value: Int?) { state.value = value }
private val newSpaceNumber = { self: MutableState<Int?> -> self.value }
private val spaceDraftTalkText = { self: MutableState<String> -> self.value }
private fun setSpaceDraftTalkText(state: MutableState<String>, value: String) { state.value = value }
