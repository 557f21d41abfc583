/*
 * Sends one move of an engine row through setComputerWork and returns the work view the call gives
 * back.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkChange
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.setComputerWork

/** One step back down the preference order. */
internal class StepEngineBack(
    private val api: AgentsPlaceApi,
    private val row: WorkView.Row,
) {
    /**
     * The row is named by its harness, and -1 is the step.
     */
    suspend operator fun invoke(reason: String): WorkView =
        api.setComputerWork(reason, WorkChange.Move(row.harness, -1))
}
