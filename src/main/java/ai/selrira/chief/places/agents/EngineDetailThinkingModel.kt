/*
 * Packs the picked model with this row's harness and effort into one Thinking change, and saves it
 * for a work id through setComputerWork.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkChange
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.setComputerWork

/** Save a picked model, keeping this row's harness and effort. */
internal class EngineDetailThinkingModel(
    private val api: AgentsPlaceApi,
    private val row: WorkView.Row,
    private val picked: String?,
) {
    /**
     * A null picked is passed through as the model without any check.
     */
    suspend operator fun invoke(workId: String) =
        api.setComputerWork(workId, WorkChange.Thinking(row.harness, picked, row.effort))
}
