package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.toolChief

/**
 * A tap on one of the row's actions: sends that action for this row's harness
 * through `toolChief`.
 */
internal class EngineDetailAct(private val api: AgentsPlaceApi, private val row: WorkView.Row, private val act: String) {
    /**
     * act is passed as given; Replace and Keep edit are this same call with fixed names.
     */
    suspend operator fun invoke(workId: String) =
        api.toolChief(workId, row.harness, act)
}
