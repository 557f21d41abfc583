/*
 * Sends words as a work change for one device through the agents model and keeps the resulting
 * work view in shared state.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.WorkView

import androidx.compose.runtime.MutableState

private class SendWorkAction(
    private val model: AgentsModel, private val api: ChiefApi,
    private val deviceId: String, private val words: String,
    private val call: suspend (String) -> WorkView?, private val work: MutableState<WorkView?>
) {
    suspend operator fun invoke() {
        // The fetch runs only when the model invokes the lambda; a null result leaves work
        // unchanged.
        model.changeWork(api, deviceId, words) { call(deviceId) }?.let { work.value = it }
    }
}
