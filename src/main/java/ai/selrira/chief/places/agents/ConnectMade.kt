package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentConnectRequest
import ai.selrira.chief.client.places.AgentConnection
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.connect

/** Create a Chief-made connection; remember it as issued ([setIssued]) only while the
 *  model still shows the account it was made for. */
suspend fun connectMade(
    api: ChiefApi,
    request: AgentConnectRequest,
    mine: Long,
    model: AgentsModel,
): Pair<AgentConnection, String> {
    val result = api.agentsPlace.connect(request)
    // The account may have changed during the connect call; storing the connection then would show
    // it under another account.
    if (mine == model.account) model.setIssued(result)
    return result to "${result.agent.name} is ready. On the machine where it runs, sign Chief in as it within five minutes; the code works once, and Chief never shows it again."
}
