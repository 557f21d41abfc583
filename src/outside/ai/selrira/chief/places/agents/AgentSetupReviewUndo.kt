/*
 * Forwards an undo request to undo, handing over the API and the busy, problem, status, applied,
 * undo-change, receipt and applied-agent states.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

import androidx.compose.runtime.MutableState

private suspend fun undoReview(
    undoTarget: String,
    busy: MutableState<Boolean>,
    api: ChiefApi,
    problem: MutableState<String?>,
    statusMessage: MutableState<String?>,
    applied: MutableState<Boolean>,
    undoChange: MutableState<String?>,
    firstRunReceipt: MutableState<String?>,
    appliedAgent: MutableState<String?>,
) {
    // undoTarget is first in this function's parameters but last in this call.
    undo(
        busy,
        api,
        problem,
        statusMessage,
        applied,
        undoChange,
        firstRunReceipt,
        appliedAgent,
        undoTarget,
    )
}
