/*
 * Builds a Use change from this row's harness and the on flag fixed at construction, then saves it
 * for the given work id through setComputerWork.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkChange
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.setComputerWork

/**
 * Flip one row's Use switch, and save it (`setComputerWork(id, Use(..))`).
 */
internal class EngineDetailUse(
    private val api: AgentsPlaceApi,
    private val row: WorkView.Row,
    private val on: Boolean,
) {
    /**
     * Only the harness is read from row; the flag is sent as given, not worked out from the row's
     * current state.
     */
    suspend operator fun invoke(workId: String) =
        api.setComputerWork(workId, WorkChange.Use(row.harness, on))
}
