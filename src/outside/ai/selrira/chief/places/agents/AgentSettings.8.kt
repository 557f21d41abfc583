/*
 * Holds handlers for an agent settings page: stepping and toggling a run-cap draft, starting saves
 * on a coroutine scope, accessibility labels, and forwarders for the instructions, schedule and
 * engine panes. The cap handlers read and write a nullable Compose MutableState draft through the
 * limitPaneLambda106 and limitPaneLambda107 helpers, where null means no cap is being edited. Work
 * that suspends goes to scope.launch, so each handler returns before that work finishes.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentInstructions
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Steps the cap draft up by one, starting from the saved cap (or 4) when no draft exists. */
fun incrementLimitCap(model: AgentPageModel, state: MutableState<Int?>) {
  // Example: with no draft and a saved cap of 7 the draft becomes 8, and with neither it becomes 5
  // (4 plus 1).
  val integer: Int = limitPaneLambda106(state) ?:
  model.detail?.let { detail ->
    detail.runsToday?.cap
  } ?: 4
  limitPaneLambda107(state, integer + 1)
}

/** Turns the cap draft on (seeded from the saved cap, or 5) or clears it. */
fun toggleLimitCap(model: AgentPageModel, state: MutableState<Int?>) {
  // A saved cap of 3 turns the draft on at 3. Without a saved cap it starts at 5, the same value a
  // first increment gives.
  limitPaneLambda107(state, if (limitPaneLambda106(state) == null) {
    model.detail?.let { detail ->
      detail.runsToday?.cap
    } ?: 5
  } else {
    null
  })
}

/** Saves the cap only when the draft differs from [integer]. */
fun launchLimitIfChanged(integer: Int?, scope: CoroutineScope, state: MutableState<Int?>, map: Map<*, *>, model: AgentPageModel, api: ChiefApi, summary: AgentSummary, model1: AgentsModel, function: () -> Unit) {
  // This compares nullable Ints, so a null draft against a null integer counts as unchanged and
  // starts no save.
  if (limitPaneLambda106(state) != integer) {
    // The save runs inside scope and stops if that scope is cancelled.
    scope.launch {
      limitPane6Coroutine1(map, model, api, summary, model1, function, state)
    }
  }
}

fun stepButtonDescription(): String = "a step says what it does"

fun stepButtonSemantics(s: String, semantics: SemanticsPropertyReceiver) {
  // Whatever string the caller passes, such as the one from stepButtonDescription, becomes the
  // node's accessibility label.
  semantics.contentDescription = s
}

fun launchInstructionsPart(scope: CoroutineScope, model: AgentPageModel, instructions: AgentInstructions, s: String, api: ChiefApi, summary: AgentSummary, function: (Any?) -> Unit, state: MutableState<Boolean>, state1: MutableState<*>, state2: MutableState<*>) {
  scope.launch {
    instructionsPartCoroutine1(model, instructions, s, api, summary, function, state, state1, state2)
  }
}

fun setInstructionsFlag(state: MutableState<Boolean>) {
  // The flag is only ever set to true here, never cleared.
  instructionsPartLambda138(state, true)
}

fun launchInstructionsFunction(scope: CoroutineScope, function: (Any?) -> Unit) {
  scope.launch {
    instructionsPartCoroutine2(function)
  }
}

fun updateInstructionsText(state: MutableState<String>, text: String) {
  instructionsPartLambda135(state, text)
}

fun formSectionDescription(): String = "a part of a form has a label"

fun schedulePaneAction(scope: CoroutineScope, state: MutableState<*>, z: Boolean, draft: ScheduleDraft, detail: AgentDetail, state1: ManagedState, model: AgentPageModel, api: ChiefApi, summary: AgentSummary, model1: AgentsModel, function: (Any?) -> Unit, draft1: ScheduleDraft, z1: Boolean, z2: Boolean, function1: () -> Unit) {
  // Passes every argument through in the same order.
  schedulePaneLambda41(scope, state, z, draft, detail, state1, model, api, summary, model1, function, draft1, z1, z2, function1)
}

fun limitPaneAction(integer: Int?, scope: CoroutineScope, state: MutableState<Int?>, map: Map<*, *>, model: AgentPageModel, api: ChiefApi, summary: AgentSummary, model1: AgentsModel, function: () -> Unit) {
  // Keeps the same rule: nothing is saved unless the draft differs from integer.
  launchLimitIfChanged(integer, scope, state, map, model, api, summary, model1, function)
}

fun enginePaneAction(z: Boolean, scope: CoroutineScope, model: AgentPageModel, api: ChiefApi, summary: AgentSummary, model1: AgentsModel, function: (Any?) -> Unit, function1: () -> Unit, state: MutableState<*>, state1: MutableState<*>) {
  // A direct pass-through with the arguments unchanged.
  enginePaneLambda101(z, scope, model, api, summary, model1, function, function1, state, state1)
}
