/*
 * Hands a managed setup change to the agents place and returns that call's result.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ManagedSetupChange
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.setup

suspend fun setupCall(api: ChiefApi, change: ManagedSetupChange) =
    api.agentsPlace.setup(change)
