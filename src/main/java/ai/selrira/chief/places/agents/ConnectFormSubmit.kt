package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentConnectRequest
import androidx.compose.runtime.MutableState

/** Connect form submit: sends the request with the current asks-first choice. */
suspend fun connectFormSubmit(model: AgentsModel, request: AgentConnectRequest, api: ChiefApi, asksFirst: MutableState<Boolean>) {
    // asksFirst is read when the form is submitted, so the latest toggle value is the one sent.
    model.connect(request, asksFirst.value, api)
}
