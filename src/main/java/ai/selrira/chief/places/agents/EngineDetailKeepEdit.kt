package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.toolChief

/**
 * Tap Keep edit on the queued edit: sends the "keep_edit" action for this
 * row's harness through `toolChief`.
 */
internal class EngineDetailKeepEdit(private val api: AgentsPlaceApi, private val row: WorkView.Row) {
    /**
     * Same call as Replace with a different action string; only "keep_edit" sets the two apart.
     */
    suspend operator fun invoke(workId: String) =
        api.toolChief(workId, row.harness, "keep_edit")
}
