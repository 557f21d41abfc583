/*
 * Handlers for the schedule and engine controls of an agent's settings, each taking its state
 * holders and values as parameters instead of capturing them. Edits replace a MutableState's value
 * with a new one, so anything reading that state sees the change. Saves first set state, then
 * launch their suspend work on the given scope. The semantics helpers copy a selected flag onto
 * the receiver for accessibility.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedState
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.client.places.memoryHeads
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writes a new draft rather than editing the old one, so the state holder records a change; every
 * other field carries over.
 */
private fun onRepeatChanged(state: MutableState<ScheduleDraft>, repeat: Repeat) {
    state.value = state.value.copy(repeat = repeat)
}

private fun onEnabledChanged(state: MutableState<ScheduleDraft>, enabled: Boolean) {
    state.value = state.value.copy(enabled = enabled)
}

/** Marks the schedule as saving, then saves it in the background. */
private fun onSaveClicked(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    hasDetail: Boolean,
    draft: ScheduleDraft,
    detail: AgentDetail?,
    managed: ManagedState,
    model: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    agentsModel: AgentsModel,
    open: (AgentPane) -> Unit,
    saved: ScheduleDraft,
    edgeToEdge: Boolean,
    guarded: Boolean,
    startCycle: () -> Unit,
) {
    // Set before the launch, so the flag is already true when this returns; the same holder goes
    // to saveSchedule as its last argument.
    state.value = true
    scope.launch {
        saveSchedule(
            hasDetail,
            draft,
            detail,
            managed,
            model,
            api,
            agent,
            agentsModel,
            open,
            saved,
            edgeToEdge,
            guarded,
            startCycle,
            state,
        )
    }
}

private fun onChoiceSelected(onRepeatChanged: (Repeat) -> Unit, repeat: Repeat) {
    onRepeatChanged(repeat)
}

private fun choiceSemantics(selected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = selected
}

/**
 * Asks for the opposite of the current selection, e.g. a selected day passes false.
 */
private fun onDayToggled(onToggle: (Boolean) -> Unit, selected: Boolean) {
    onToggle(!selected)
}

private fun daySemantics(selected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = selected
}

/** Picks an engine and clears the free-text model. */
private fun onEngineSelected(engineId: MutableState<String>, model: MutableState<String>, id: String) {
    engineId.value = id
    // The model text typed for the previous engine is dropped rather than kept for the new one.
    model.value = ""
}

private fun onEngineTextChanged(model: MutableState<String>, value: String) {
    model.value = value
}

private fun onEngineSave(
    managed: Boolean,
    scope: CoroutineScope,
    pageModel: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    agentsModel: AgentsModel,
    open: (AgentPane) -> Unit,
    onDone: () -> Unit,
    engine: MutableState<String>,
    model: MutableState<String>,
) {
    // With managed false the call does nothing: nothing is launched, and onDone is not reached
    // through this path.
    if (managed) {
        scope.launch {
            enginePaneSave(
                pageModel,
                api,
                agent,
                agentsModel,
                open,
                onDone,
                engine,
                model,
            )
        }
    }
}

/** Decrements the daily run limit; with no limit set it starts from 2. */
private fun onLimitDecrement(state: MutableState<Int?>) {
    // E.g. null gives 1 and 5 gives 4.
    val current = state.value ?: 2
    state.value = current - 1
}

