/*
 * Packs the picked effort with this row's harness and model into one Thinking change, and saves it
 * for a work id through setComputerWork.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkChange
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.setComputerWork

/** Save a picked effort, keeping this row's harness and model. */
internal class EngineDetailThinkingPicked(
    private val api: AgentsPlaceApi,
    private val row: WorkView.Row,
    private val picked: String?,
) {
    /**
     * The arguments go in the order harness, model, effort, so picked fills the effort slot; a
     * null picked is passed through unchecked.
     */
    suspend operator fun invoke(workId: String) =
        api.setComputerWork(workId, WorkChange.Thinking(row.harness, row.model, picked))
}
