/*
 * Hands an agent reading change to the agents place and returns that call's result unchanged.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setReading

suspend fun setReadingCall(api: ChiefApi, change: AgentReadingChange) =
    api.agentsPlace.setReading(change)
