/*
 * Adds a suspending ChiefApi extension that calls agentSystems.read inside placeAttempt, returning
 * placeAttempt's result.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentSystems
import ai.selrira.chief.places.placeAttempt

suspend fun ChiefApi.systemsAgents() = placeAttempt { agentSystems.read() }
