/*
 * Forwards an undo of one applied change to undo, passing the page's shared state holders, so any
 * writes undo makes to them reach the caller.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

import androidx.compose.runtime.MutableState

/** Undoes the given applied change. */
private suspend fun undoAgentSetupChange(
    busy: MutableState<Boolean>,
    api: ChiefApi,
    problem: MutableState<String?>,
    statusMessage: MutableState<String?>,
    applied: MutableState<List<String>>,
    undoChange: MutableState<String?>,
    firstRunReceipt: MutableState<String?>,
    appliedAgent: MutableState<String?>,
    change: String,
) {
    // change is the only plain value and goes last.
    undo(busy, api, problem, statusMessage, applied, undoChange, firstRunReceipt, appliedAgent, change)
}
