/*
 * Invoking it awaits work and then calls readAppPage with the row, api and the failure, detail and
 * keys states; if work throws, no read happens.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import androidx.compose.runtime.MutableState

private class AgentReadAction(
    private val work: suspend () -> Unit,
    private val row: AgentRowView,
    private val failure: MutableState<Any?>,
    private val api: ChiefApi,
    private val detail: MutableState<Any?>,
    private val keys: MutableState<Any?>,
) {
    suspend operator fun invoke() {
        work()
        readAppPage(row, failure, api, detail, keys)
    }
}
