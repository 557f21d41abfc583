package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.toolChief

/**
 * Tap Replace on the queued edit: sends the "replace_edit" action for this
 * row's harness through `toolChief`.
 */
internal class EngineDetailReplaceEdit(private val api: AgentsPlaceApi, private val row: WorkView.Row) {
    /**
     * The harness is read on each call from the row given at construction, not looked up again.
     */
    suspend operator fun invoke(workId: String) =
        api.toolChief(workId, row.harness, "replace_edit")
}
